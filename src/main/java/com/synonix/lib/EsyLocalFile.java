/*
 * Holds string key-value pairs in a HashMap mirrored to a JSON file. init() loads the file once
 * and starts a single writer thread. Each save turns the map into a JSON string when it is queued,
 * and the writer later writes these snapshots in queue order, replacing the whole file each time
 * and reporting through OnSaveCallback on the writer thread. contentMap is created only by load(),
 * so init() or load() must run before any getItem, setItem or clear, and a TYPE_END event stops
 * the writer for good.
 */
package com.synonix.lib;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * 将键值数据以json格式保存到本地文件中,写文件在独立的线程中按顺序进行
 */

public class EsyLocalFile {

    private ArrayList<EsyLocalFileEvent> eventQueue = new ArrayList<>();
    /**
     * Guarded by its own monitor; null until load() runs, and synchronizing on null throws
     * NullPointerException.
     */
    private HashMap<String, String> contentMap;
    private String filePath;

    public boolean enabledAutosave = true;

    public EsyLocalFile(String filePath) {
        this.filePath = filePath;
    }

    public void init() {
        load();

        new Thread(new Runnable() {
            @Override
            public void run() {

                EsyLocalFileEvent e = null;

                while (true) {

                    synchronized (eventQueue) {

                        while (eventQueue.isEmpty()) {
                            try {
                                eventQueue.wait();

                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (!eventQueue.isEmpty()) {
                            e = eventQueue.remove(0);
                        }
                    }

                    // Events queued after TYPE_END stay in the list and are never written.
                    if (e == null || e.type == EsyLocalFileEvent.TYPE_END) {
                        break;
                    }

                    if (e.type == EsyLocalFileEvent.TYPE_SAVE) {

                        File file = new File(filePath);

                        if (!file.getParentFile().exists()) {
                            // The result of mkdirs is not checked; if the folders cannot be made,
                            // opening the stream fails and onError is called.
                            file.getParentFile().mkdirs();
                        }

                        PrintStream ps = null;

                        // Opening with append set to false truncates, so each save rewrites the
                        // whole file; println leaves a trailing line break after the JSON text.
                        try {
                            // 替换内容方式写入
                            ps = new PrintStream(new FileOutputStream(file, false));
                            ps.println(e.content);
                            ps.flush();

                            if (e.callback != null) {
                                e.callback.onSuccess();
                            }

                        } catch (Exception err) {
                            err.printStackTrace();

                            if (e.callback != null) {
                                e.callback.onError();
                            }

                        } finally {
                            if (ps != null) {
                                ps.close();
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

    /**
     * 查询
     */
    public String getItem(String name) {
        synchronized (contentMap) {
            return contentMap.get(name);
        }
    }


    public void clear(OnSaveCallback callback) {
        synchronized (contentMap) {
            contentMap.clear();
            // save runs while the map lock is held, so the snapshot sees the cleared map with no
            // setItem in between; clear saves even when autosave is off.
            save(callback);
        }
    }

    /**
     * 写入
     */
    public void setItem(String name, String value) {
        setItem(name, value, null);
    }

    public void setItem(String name, String value, OnSaveCallback callback) {
        synchronized (contentMap) {
            contentMap.put(name, value);
            // With autosave off the change stays in memory only; the next save writes every change
            // made so far.
            if (enabledAutosave)
                save(callback);
        }
    }

    public void save(OnSaveCallback callback) {
        addEvent(new EsyLocalFileEvent(EsyLocalFileEvent.TYPE_SAVE, callback));
    }

    public void load() {

        // 文件不存在则使用空内容
        File file = new File(filePath);

        if (!file.exists()) {
            contentMap = new HashMap<>();
            return;
        }

        Scanner scan = null;
        StringBuilder sb = new StringBuilder();

        try {
            scan = new Scanner(new FileInputStream(file));

            while (scan.hasNextLine()) {
                sb.append(scan.nextLine() + "\n");
            }

            // Lines are rejoined with "\n" and parsed into a raw HashMap; a malformed file falls
            // back to an empty map, which the next save writes over it.
            contentMap = EsyUtils.om.readValue(sb.toString(), HashMap.class);

        } catch (Exception e) {
            e.printStackTrace();
            contentMap = new HashMap<>();
        } finally {
            if (scan != null) {
                scan.close();
            }
        }
    }

    /**
     * Inner, non-static, so its constructor can read the outer contentMap; the JSON content is
     * fixed when the event is built, not when it is written.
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

            if (type == TYPE_SAVE) {
                try {
                    // If serialization fails, content stays null and the error is only printed.
                    this.content = EsyUtils.om.writeValueAsString(contentMap);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void addEvent(EsyLocalFileEvent e) {
        synchronized (eventQueue) {
            eventQueue.add(e);
            // notify wakes the single writer thread.
            eventQueue.notify();
        }
    }

    public boolean isEnabledAutosave() {
        return enabledAutosave;
    }

    public void setEnabledAutosave(boolean enabledAutosave) {
        this.enabledAutosave = enabledAutosave;
    }

    public interface OnSaveCallback {
        void onSuccess();

        void onError();
    }
}
