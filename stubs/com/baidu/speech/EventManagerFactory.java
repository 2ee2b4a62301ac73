/*
 * Stand-in for Baidu's cloud speech recognizer. Nothing listens to a microphone here: the text to
 * be "heard" is handed over with hear(), and "asr.start" answers on the main thread with
 * asr.ready, an asr.partial final_result carrying that text, and asr.finish; other commands do
 * nothing, and an unregistered listener hears no more.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EventManagerFactory {
    private static String heard = "";

    public static void hear(String text) {
        heard = text;
    }

    /**
     * The name is ignored, so every manager acts as the recognizer; Baidu's factory chooses the
     * engine by this name.
     */
    public static EventManager create(Context context, String name) {
        return new EventManager() {
            private final List<EventListener> listeners = new ArrayList<>();
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void registerListener(EventListener listener) {
                listeners.add(listener);
            }

            @Override
            public void unregisterListener(EventListener listener) {
                listeners.remove(listener);
            }

            @Override
            public void send(String name, String params, byte[] data, int offset, int length) {
                if (!name.equals("asr.start")) {
                    return;
                }
                String result;
                try {
                    result = new JSONObject().put("result_type", "final_result")
                            .put("best_result", heard).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                post("asr.ready", "{}");
                post("asr.partial", result);
                post("asr.finish", "{}");
            }

            private void post(final String event, final String params) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : listeners) {
                            listener.onEvent(event, params, null, 0, 0);
                        }
                    }
                });
            }
        };
    }
}
