/*
 * Keeps string key/value pairs in memory behind the SharedPreferences interface and saves them to
 * one text file per name. Instances are shared per name through a static registry. Each instance
 * owns a HandlerThread whose WorkHandler loads and saves the file off the caller's thread, one
 * message at a time. Loading is queued at construction, and each value it adds is reported to the
 * EngineUtil. Edits through the single MyEditor change the map at once and reach the file only
 * when commit or apply queues a save.
 */
package com.galrator.engine.sdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 本地存贮 部件输出的值
 *
 */
public class ValueSharedPreferences implements SharedPreferences {

    private final String TAG = "ValueSharedPreferences";
    private EngineUtil mEngineUtil;
    private String mName;
    private String mDir;
    /**
     * Values are stored as strings; the typed getters and putters convert through decimal text, so
     * putInt(k, 5) stores "5".
     */
    private HashMap<String, String> mValuesMap;
    /**
     * One editor is shared by every caller, and its puts go straight into mValuesMap, so getters
     * see them before any commit.
     */
    private MyEditor mMyEditor;

    /**
     * Runs on mHandlerThread's looper, so LOAD and COMMIT messages are handled one at a time in
     * the order they were sent.
     */
    private WorkHandler mWorkHandler;
    private HandlerThread mHandlerThread;
    private static final int LOAD = 1;
    private static final int COMMIT = 2;
    /**
     * Guarded by the class lock that the static synchronized getSharedPreferences takes.
     */
    private static HashMap<String, ValueSharedPreferences> mSharedPreferencesMap = new HashMap<String, ValueSharedPreferences>();

    /**
     * The registry is keyed only by name: a second call with the same name returns the first
     * instance and does not use its dir or engineUtil arguments.
     */
    public static synchronized ValueSharedPreferences getSharedPreferences(String dir,
                                                                           EngineUtil engineUtil,
                                                                           String name) {
        ValueSharedPreferences sharedPreferences = mSharedPreferencesMap.get(name);
        if (sharedPreferences == null) {
            sharedPreferences = new ValueSharedPreferences(dir, engineUtil, name);
            mSharedPreferencesMap.put(name, sharedPreferences);
        }
        return sharedPreferences;
    }

    /**
     * The load is queued last, after the handler exists; it runs on the worker thread, so the map
     * may still be empty when the constructor returns.
     */
    private ValueSharedPreferences(String dir,
                                   EngineUtil engineUtil,
                                   String name) {
        mEngineUtil = engineUtil;
        mName = name;
        mDir = dir;
        mMyEditor = new MyEditor();
        mValuesMap = new HashMap<String, String>();

        mHandlerThread = new HandlerThread("value_sp");
        mHandlerThread.start();
        mWorkHandler = new WorkHandler(mHandlerThread.getLooper());

        load();
    }

    /**
     * With no EngineUtil nothing is read, because each loaded value is reported to it, and the map
     * starts empty. Removing a pending LOAD first leaves at most one queued.
     */
    private void load() {
        if (mEngineUtil == null) {
            return;
        }
        synchronized (this) {
            if (mWorkHandler != null) {
                mWorkHandler.removeMessages(LOAD);
                mWorkHandler.sendEmptyMessage(LOAD);
            }
        }
    }

    /**
     * Runs only on the worker thread and reads mDir/mName. The directory must already exist; a
     * missing file is created empty, and if that fails the later exists check ends the load.
     */
    private void loadInWorkThread() {
        File dir = new File(mDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File file = new File(mDir + "/" + mName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Throwable e) {
                Log.e(TAG, "load createNewFile e == " + e);
            }
        }
        if (file.isDirectory()) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        FileInputStream inStrm = null;
        // Reads the whole file in 4 KB chunks and decodes it as UTF-8; any read error leaves
        // content null, and nothing is loaded.
        byte[] buf = new byte[1024 * 4];
        ByteArrayOutputStream outStrm = new ByteArrayOutputStream(1024 * 4);
        String content = null;
        try {
            inStrm = new FileInputStream(file);
            for (int n = 0; (n = inStrm.read(buf)) != -1; ) {
                outStrm.write(buf, 0, n);
            }
            content = new String(outStrm.toByteArray(), "utf-8");
        } catch (Exception e) {
            Log.e(TAG, "load e == " + e);
        } finally {
            try {
                if (inStrm != null) {
                    inStrm.close();
                    inStrm = null;
                }
            } catch (Exception e) {
            }
        }
        if (content == null) {
            return;
        }
        // Records are split on "<gg>" and each record on "<:>", the format toString writes:
        // "a<:>1<gg>b<:>2<gg>" gives a=1 and b=2. Java's split drops the trailing empty piece. An
        // empty file gives one piece with one part, which the length check skips, and parts past
        // the second are ignored.
        String[] tempArr = content.split("<gg>");
        for (String element : tempArr) {
            String[] elementArr = element.split("<:>");
            if (elementArr.length >= 2) {
                synchronized (this) {
                    // A value put since the load was sent is newer than the file's, so it stays.
                    if (mValuesMap.containsKey(elementArr[0])) {
                        continue;
                    }
                    mValuesMap.put(elementArr[0], elementArr[1]);
                }
                // Called outside the lock and only for values that were actually added to the map.
                mEngineUtil.onVariableValueChange(elementArr[0], elementArr[1]);
            }
        }
    }

    /**
     * An empty map deletes the file, so cleared values do not come back on the next load. The
     * handler does not use the result.
     */
    private boolean commitInThread() {
        // toString takes the instance lock, so the text is one consistent snapshot even while
        // editors keep writing.
        String content = toString();
        if (content.equals("")) {
            return new File(mDir + "/" + mName).delete();
        }
        File file = new File(mDir + "/" + mName);
        // The old file is deleted and recreated, then written in full; any exception while
        // creating or writing returns false.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outStream = null;
        try {

            file.createNewFile();
            outStream = new FileOutputStream(file);
            outStream.write(content.getBytes("utf-8"));
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                    outStream = null;
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public Map<String, ?> getAll() {
        return mValuesMap;
    }

    @Override
    synchronized public String getString(String key, String defValue) {
        // HashMap.get returns null both for a missing key and for a key put with a null value, so
        // either case gives defValue.
        String res = mValuesMap.get(key);
        if (res == null) {
            res = defValue;
        }
        return res;
    }

    @Override
    synchronized public Set<String> getStringSet(String key, Set<String> defValues) {
        throw new RuntimeException("unsuppored");
    }

    @Override
    synchronized public int getInt(String key, int defValue) {
        // The default travels as text and is parsed back; a stored value that is not a decimal
        // integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key, "" + defValue));
    }

    @Override
    synchronized public long getLong(String key, long defValue) {
        return Long.parseLong(getString(key, "" + defValue));
    }

    @Override
    synchronized public float getFloat(String key, float defValue) {
        return Float.parseFloat(getString(key, "" + defValue));
    }

    @Override
    synchronized public boolean getBoolean(String key, boolean defValue) {
        // parseBoolean gives true only for "true" in any letter case; any other stored text reads
        // as false.
        return Boolean.parseBoolean(getString(key, "" + defValue));
    }

    @Override
    synchronized public boolean contains(String key) {
        return mValuesMap.containsKey(key);
    }

    @Override
    synchronized public Editor edit() {
        return mMyEditor;
    }

    @Override
    synchronized public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        throw new RuntimeException("unsuppored");
    }

    @Override
    synchronized public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        throw new RuntimeException("unsuppored");
    }


    @Override
    synchronized public String toString() {
        // Records follow HashMap iteration order, not insertion order, and each ends with "<gg>".
        // An empty map gives "", which commitInThread treats as a delete.
        String res = "";
        Set<String> set = mValuesMap.keySet();
        for (String key : set) {
            String value = mValuesMap.get(key);
            res += key + "<:>";
            res += value + "<gg>";
        }
        return res;
    }

    public class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOAD) {
                loadInWorkThread();
            } else if (msg.what == COMMIT) {
                commitInThread();
            }
        }
    }

    public class MyEditor implements Editor {

        @Override
        public Editor putString(String key, String value) {
            synchronized (ValueSharedPreferences.this) {
                mValuesMap.put(key, value);
            }
            return mMyEditor;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            synchronized (ValueSharedPreferences.this) {
                throw new RuntimeException("unsuppored");
            }
        }

        @Override
        public Editor putInt(String key, int value) {
            synchronized (ValueSharedPreferences.this) {
                // The nested putString takes the same monitor again, which Java allows for a
                // thread that already holds it.
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putLong(String key, long value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putFloat(String key, float value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            synchronized (ValueSharedPreferences.this) {
                return putString(key, "" + value);
            }
        }

        @Override
        public Editor remove(String key) {
            synchronized (ValueSharedPreferences.this) {
                mValuesMap.remove(key);
            }
            return mMyEditor;
        }

        @Override
        public Editor clear() {
            synchronized (ValueSharedPreferences.this) {
                // Only the map is cleared; the file is removed when a later commit writes the
                // empty map.
                mValuesMap.clear();
            }
            return mMyEditor;
        }

        @Override
        public boolean commit() {
            // Dropping any pending COMMIT before sending folds a burst of commits into one write,
            // which saves whatever the map holds when it runs.
            synchronized (ValueSharedPreferences.this) {
                if (mWorkHandler != null) {
                    mWorkHandler.removeMessages(COMMIT);
                    mWorkHandler.sendEmptyMessage(COMMIT);
                }
            }
            // Returns true before the write runs, so the result does not report whether the file
            // was saved.
            return true;
        }

        @Override
        public void apply() {
            // Behaves the same as commit: both only queue the save.
            commit();
        }
    }
}
