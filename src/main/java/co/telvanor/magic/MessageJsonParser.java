/*
 * Converts chat messages to and from JSON with one shared Jackson ObjectMapper that ignores
 * unknown keys. buildMessagesJson turns a reminder's free text, voice URL and image URL into up to
 * three messages wrapped in a MessageList, and parseMessages reads such a list back. Whether the
 * user is an admin is read once when the parser is built and marks every built message as from
 * Magic or not.
 */
package co.telvanor.magic;

import android.content.Context;
import android.util.Log;

import co.telvanor.reminders.ReminderDbManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageJsonParser {
    public ObjectMapper mapper;
    Context context;
    boolean isMagicAdmin;
    SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");

    public MessageJsonParser(Context context) {
        Log.d("In MessageJaksonParser", "Start");
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.context = context;
        Log.d("In MessageJaksonParser", "after contex");
        ReminderDbManager dbManager = new ReminderDbManager(context);
        Log.d("In MessageJaksonParser", "CliDBManager");
        // Read only here, so a later change in admin status is not seen by this parser.
        isMagicAdmin = dbManager.isMagicAdmin();
        Log.d("In MessageJaksonParser", "isMagicAdmin");
    }

    /**
     * Adds messages in the order text, voice, image, skipping null or empty parts, and stamps each
     * with the same current time; e.g. a reminder with free text and an image but no voice gives
     * two messages, types 1 and 2. Returns null if writing fails.
     */
    public String buildMessagesJson(ReminderDbManager.Reminder reminder) {
        String output = null;
        List<MagicMessage> messages = new ArrayList<MagicMessage>();
        MessageList messageList = new MessageList();
        Date date = Calendar.getInstance().getTime();
        String timeStamp = dateFormat.format(date);
        if (reminder.getFreeText() != null && reminder.getFreeText().length() > 0) {
            MagicMessage freeTextMessage = new MagicMessage();
            freeTextMessage.body = reminder.getFreeText();
            freeTextMessage.fromMagic = isMagicAdmin;
            freeTextMessage.type = 1;
            freeTextMessage.timestamp = timeStamp;
            messages.add(freeTextMessage);
        }
        if (reminder.getVoiceUrl() != null && reminder.getVoiceUrl().length() > 0) {
            MagicMessage voiceTextMessage = new MagicMessage();
            voiceTextMessage.audioPath = reminder.getVoiceUrl();
            voiceTextMessage.fromMagic = isMagicAdmin;

            voiceTextMessage.type = 3;
            voiceTextMessage.timestamp = timeStamp;
            messages.add(voiceTextMessage);
        }
        if (reminder.getImageUrl() != null && reminder.getImageUrl().length() > 0) {
            MagicMessage imageTextMessage = new MagicMessage();
            imageTextMessage.imagePath = reminder.getImageUrl();
            imageTextMessage.fromMagic = isMagicAdmin;

            imageTextMessage.type = 2;
            imageTextMessage.timestamp = timeStamp;
            messages.add(imageTextMessage);
        }


        messageList.setMessages(messages);
        try {
            // Turns off the empty-bean error on the shared mapper, where it stays off for later
            // calls.
            mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
            output = mapper.writeValueAsString(messageList);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Uses the mapper as earlier calls left it configured; returns null if writing fails.
     */
    public String toJson(MessageList message) {
        String output = null;
        try {
            output = mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Returns null when reading fails, since the fresh MessageList holds no list, and also when
     * the JSON has no key "a".
     */
    public List<MagicMessage> parseMessages(String input) {
        Log.d("MessageJaksonParser", "in get message");
        MessageList messageList = new MessageList();
        Log.d("MessageJaksonParser", "After creating the message ");
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            Log.d("MessageJaksonParser", "before read value ");
            messageList = mapper.readValue(input, MessageList.class);
            Log.d("MessageJaksonParser", "after read value ");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return messageList.getMessages();
    }
}
