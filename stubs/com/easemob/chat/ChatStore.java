// Chat replacement: keeps each user's conversations as one JSON file per peer in the app's files.
package com.easemob.chat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChatStore {
    private File dir;

    /** Points the store at a user's folder; null for none (nothing is kept). */
    synchronized void open(String user) {
        dir = user == null ? null : new File(EMChat.context().getFilesDir(), "easemob/" + user);
        if (dir != null) dir.mkdirs();
    }

    synchronized Map<String, EMConversation> load() {
        Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return conversations;
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".json")) continue;
            EMConversation conversation = new EMConversation(name.substring(0, name.length() - 5));
            List<EMMessage> messages = new ArrayList<EMMessage>();
            try {
                JSONArray array = new JSONArray(read(file));
                for (int i = 0; i < array.length(); i++) {
                    EMMessage message = EMMessage.fromJson(array.getJSONObject(i));
                    // a send cut off by the app's end did not reach the relay
                    if (message.status == EMMessage.Status.INPROGRESS) message.status = EMMessage.Status.FAIL;
                    messages.add(message);
                }
            } catch (Exception e) {
                continue;
            }
            conversation.restore(messages);
            conversations.put(conversation.getUserName(), conversation);
        }
        return conversations;
    }

    synchronized void save(EMConversation conversation) {
        if (dir == null) return;
        File file = new File(dir, conversation.getUserName() + ".json");
        if (conversation.stored.isEmpty()) {
            file.delete();
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (EMMessage message : conversation.stored) array.put(message.toJson());
            write(file, array.toString());
        } catch (JSONException | IOException e) {
            android.util.Log.e("chat", "cannot store " + file, e);
        }
    }

    synchronized long lastSeq() {
        try {
            return dir == null ? 0 : Long.parseLong(read(new File(dir, "seq")).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    synchronized void setLastSeq(long seq) {
        try {
            if (dir != null) write(new File(dir, "seq"), Long.toString(seq));
        } catch (IOException e) {
            android.util.Log.e("chat", "cannot store seq", e);
        }
    }

    /** The folder received files are put in. */
    File filesDir(String kind) {
        File folder = new File(EMChat.context().getFilesDir(), "easemob/files/" + kind);
        folder.mkdirs();
        return folder;
    }

    static String read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new String(bytes, "UTF-8");
        }
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
