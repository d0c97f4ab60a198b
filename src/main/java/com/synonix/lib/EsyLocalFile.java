/*
 * Keeps string key-value pairs in memory and persists them as a JSON file, with the writing done
 * on a background thread. init loads the file into the map and starts the thread. Each save
 * serializes a snapshot of the map at the moment it is queued. The thread writes snapshots in
 * queue order, replacing the file each time, and reports through OnSaveCallback. cleanup queues an
 * end marker that stops the thread once earlier saves are done.
 */
package com.synonix.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

public class EsyLocalFile {

    private String filePath;
    private HashMap<String, String> contentMap;
    /**
     * When true, every setItem queues a save; when false, callers must call save themselves.
     */
    public boolean enabledAutosave = true;

    public EsyLocalFile(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Must run before the other methods, since the map is null until load sets it, and
     * synchronizing on null throws NullPointerException.
     */
    public void init() {
        load();

        // Start Event Loop
        new Thread(new Runnable() {
            @Override
            public void run() {
                EsyLocalFileEvent event = null;
                while(true) {
                    synchronized (eventQueue) {
                        while (eventQueue.isEmpty()) {
                            try { eventQueue.wait(); } catch (InterruptedException e) {e.printStackTrace();};
                        }

                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                        }
                    }

                    if (event == null) {
                        continue;
                    }

                    // Saves queued after the end event are never written.
                    if (event.type == EsyLocalFileEvent.TYPE_END) {
                        break;
                    } else if (event.type == EsyLocalFileEvent.TYPE_SAVE) {
                        File file = new File(filePath);
                        File dir = file.getParentFile();
                        // Parent folders are created on the first save so the file can be opened
                        // for writing.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        PrintStream printStream = null;
                        try {
                            // Passing false means overwrite, so each save replaces the whole file
                            // with its snapshot.
                            printStream = new PrintStream(new FileOutputStream(file, false));
                            printStream.println(event.content);
                            printStream.flush();

                            // Callbacks run on the writer thread, not on the caller's thread.
                            if (event.callback != null)
                                event.callback.onSuccess();
                        } catch (Exception e) {
                            e.printStackTrace();

                            if (event.callback != null)
                                event.callback.onError();
                        } finally {
                            if (printStream != null) {
                                printStream.close();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    public void cleanup() {
        addEvent(new EsyLocalFileEvent(EsyLocalFileEvent.TYPE_END, null));
    }

    public String getItem(String key) {
        synchronized (contentMap) {
            return contentMap.get(key);
        }
    }

    /**
     * The emptied map is saved even when autosave is off.
     */
    public void clear(OnSaveCallback callback) {
        synchronized (contentMap) {
            contentMap.clear();
            save(callback);
        }
    }

    public void setItem(String key, String value) {
        setItem(key, value, null);
    }

    public void setItem(String key, String value, OnSaveCallback callback) {
        synchronized (contentMap) {
            // Queuing the save while holding the map's lock keeps the snapshot in step with this
            // put.
            contentMap.put(key, value);
            if (enabledAutosave)
                save(callback);
        }
    }

    /**
     * Serializes the map now, at call time; changes made afterwards are not part of this save.
     */
    public void save(OnSaveCallback callback) {
        addEvent(new EsyLocalFileEvent(EsyLocalFileEvent.TYPE_SAVE, callback));
    }

    @SuppressWarnings({"unchecked"})
    public void load() {
        File file = new File(this.filePath);
        // A missing file gives an empty map, and content that cannot be parsed is also treated as
        // empty.
        if (!file.exists()) {
            contentMap = new HashMap<>();
            return;
        }

        Scanner scanner = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            scanner = new Scanner(new FileInputStream(file));
            while (scanner.hasNextLine()) {
                // Lines are joined with newlines, and the whole text is then parsed as one JSON
                // object into a HashMap.
                stringBuilder.append(scanner.nextLine() + "\n");
            }
            contentMap = EsyUtils.om.readValue(stringBuilder.toString(), HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            contentMap = new HashMap<>();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /*
    ======================================================================
    EVENT QUEUE
    ======================================================================
     */
    private ArrayList<EsyLocalFileEvent> eventQueue = new ArrayList<>();

    /**
     * A non-static inner class, so the constructor can read the outer map; only TYPE_SAVE events
     * carry content.
     */
    public class EsyLocalFileEvent {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_SAVE = 1;
        public static final int TYPE_END = 2;

        public int type;
        public String content;
        public OnSaveCallback callback;

        public EsyLocalFileEvent(int type, OnSaveCallback callback) {
            this.type = type;
            this.callback = callback;
            if (this.type == TYPE_SAVE) {
                try {
                    // If serialization fails, content stays null and the error is only printed.
                    this.content = EsyUtils.om.writeValueAsString(contentMap);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * notify wakes the writer thread if it is waiting on the empty queue.
     */
    public void addEvent(EsyLocalFileEvent event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    public interface OnSaveCallback {
        void onSuccess();
        void onError();
    }


    public boolean isEnabledAutosave() {
        return enabledAutosave;
    }

    public void setEnabledAutosave(boolean enabledAutosave) {
        this.enabledAutosave = enabledAutosave;
    }
}
