/*
 * Holds one chat message: who sent it, its type code, and its text, image, voice, time and
 * request-state fields, with Jackson mapping each public field to a one-letter JSON key. The
 * constructors fill different subsets for plain, confirmation and request messages; fields a
 * constructor skips keep Java defaults, such as null strings and false flags.
 */
package co.telvanor.magic;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

// Serialized to JSON under single-letter keys.
public class MagicMessage {
    @JsonProperty("b")
    public boolean fromMagic;
    @JsonProperty("d")
    public String imagePath;
    @JsonProperty("g")
    public Float fraction;
    @JsonProperty("h")
    public String subtitle;
    /**
     * Code read by MagicChatAdapter.getView: 1 text, 2 image, 3 voice, 4 request card, 5
     * confirmation, 6 cancel, 7 edit, 8 done.
     */
    @JsonProperty("a")
    public int type;
    /**
     * Holds "true" or "false" as text; only "true" counts as resolved.
     */
    @JsonProperty("j")
    public String resolved;
    @JsonProperty("k")
    public String confirmationNumber;
    @JsonProperty("f")
    public String timestamp;
    @JsonProperty("c")
    public String body;
    @JsonProperty("e")
    public String audioPath;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    @JsonProperty("m")
    public boolean confirmed;
    @JsonProperty("n")
    public boolean done;
    /**
     * Minutes added to the card's server time, parsed with Long.parseLong; null or empty means
     * five.
     */
    @JsonProperty("i")
    public String offsetMinutes;

    /**
     * No-argument constructor for Jackson, which then fills the fields by key.
     */
    public MagicMessage() {

    }

    public MagicMessage (boolean fromMagic, String imagePath, String body,int type,String timestamp) {
        this.fromMagic = fromMagic;
        this.imagePath = imagePath;
        this.body = body;
        this.type = type;
        this.timestamp = timestamp;
    }

    public MagicMessage (boolean fromMagic, String imagePath, String body,int type,String timestamp,boolean resolved,String confirmNumber) {
        this.fromMagic = fromMagic;
        this.imagePath = imagePath;
        this.body = body;
        this.type = type;
        this.timestamp = timestamp;
        if(resolved) {
            this.resolved = "true";
        } else {
            this.resolved = "false";
        }
        this.confirmationNumber = confirmNumber;
    }

    public MagicMessage (boolean fromMagic, String imagePath, String audio, String body,int type, String fraction, String subtitle, String offsetMinutes) {
        this.fromMagic = fromMagic;
        this.imagePath = imagePath;
        this.body = body;
        this.type = type;
        this.audioPath = audio;
        // "0.25" becomes 0.25f, null or "" becomes 0f, and text that is not a number throws
        // NumberFormatException.
        this.fraction = fraction != null && fraction.length() > 0 ? Float.parseFloat(fraction) : 0f;
        this.subtitle = subtitle;
        this.offsetMinutes = offsetMinutes;
    }

    public MagicMessage(boolean fromMagic, String imagePath, String body, int type, Date time){
        this.fromMagic = fromMagic;
        this.imagePath = imagePath;
        this.body = body;
        this.type = type;
        this.timestamp = formatTime(time);
    }
    public MagicMessage (boolean fromMagic, String imagePath, String audio, String body,int type, Date time) {
        this.fromMagic = fromMagic;
        this.imagePath = imagePath;
        this.body = body;
        this.type = type;
        this.audioPath = audio;
        this.timestamp = formatTime(time);
    }

    /**
     * 12-hour clock with an AM/PM marker in the default locale; e.g. 14:05 gives "02:05 PM".
     */
    private String formatTime(Date dateTime) {
        return new SimpleDateFormat("hh:mm aa").format(dateTime);
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setOffsetMinutes(String offsetMinutes) {
        this.offsetMinutes = offsetMinutes;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
