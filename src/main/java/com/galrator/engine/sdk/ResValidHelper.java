/*
 * Computes one identifying hash for a resource directory on a background thread and reports it
 * through ResValidCallback. When data.json is present, it is decrypted with the embedded RSA
 * public key and parsed as file_name/md5 pairs. Every file is then checked against those pairs,
 * and the result is the MD5 of data.json itself. Without data.json, the MD5s of all files are
 * collected recursively, sorted, joined and hashed again. A static volatile stop flag, cleared by
 * each start, lets a caller end the walk; callbacks run on the worker thread.
 */
package com.galrator.engine.sdk;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResValidHelper {
    public static final int ERR_DIR_INCORRECT = 0;
    public static final int ERR_AUTH_FILE_INCORRECT = 1;
    public static final int ERR_EXCEPTION = 2;

    /**
     * Passed as the second onSuccess argument to tell which path produced the value.
     */
    public static final int MODE_AUTH_FILE = 1;
    public static final int MODE_ALL_FILE = 2;

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCn8jAz04sbqae14ocuIdrlRTN3kzvw+oMWUePC8l2pLTcF9WXf4J0ZpWJieWjtN/HfL0mUiJNHDzbfYHSrphwAB1kcrwOCGx95bpevu/p7UOYLMGb+sL8iqf3zlXTIy8bKgswSoRUS++407UmBd/xOgH898MSzoqJPzYedsD5aoQIDAQAB";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String KEY_ALGORITHM = "RSA";
    /**
     * The auth file is cut into chunks of this many bytes, each decrypted by its own doFinal call.
     */
    private static final int MAX_DECRYPT_BLOCK = 128;
    private static final int CACHE_SIZE = 1024;

    /**
     * Static, so stop() halts every running walk, and each new start clears it for any walk still
     * running.
     */
    private static volatile boolean stop = false;

    /**
     * With a null callback nothing starts; a missing path or a non-directory fails synchronously
     * on the caller's thread before any thread is created.
     */
    public static void startGetUniqueValueForRes(File resDir, ResValidCallback callback) {
        stop = false;
        if (callback == null) {
            return;
        }
        if (resDir == null || !resDir.exists() || !resDir.isDirectory()) {
            //目录为空，或者目录不存在、不是目录
            callback.onNormalFail(ERR_DIR_INCORRECT, "dir null");
            return;
        }
        LoopResThread thread = new LoopResThread(resDir, callback);
        thread.start();
    }

    public static void stop() {
        stop = true;
    }

    private static class LoopResThread extends Thread {

        private File resDir;
        private ResValidCallback callback;

        LoopResThread(File resDir, ResValidCallback callback) {
            this.resDir = resDir;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                File[] files = resDir.listFiles();
                if (files.length == 0) {
                    callback.onNormalFail(ERR_DIR_INCORRECT, "dir empty");
                    return;
                }
                //1. 验证授权文件
                File authFile = new File(resDir.getAbsolutePath(), "data.json");
                if (authFile.exists()) {
                    // Any decryption failure gives "", which JSONArray rejects, so parseAuthString
                    // returns an empty map and this branch reports ERR_AUTH_FILE_INCORRECT.
                    String authString = decryptAuthFile(authFile);
                    final HashMap<String, String> authMd5s = parseAuthString(authString);
                    if (authMd5s == null || authMd5s.size() == 0) {
                        callback.onNormalFail(ERR_AUTH_FILE_INCORRECT, "parse authFile fail");
                        return;
                    }

                    //2. 校验目录下所有的文件md5值 list = file list
                    //2.1   授权文件正确，且file和目录下的一致
                    String errMsg;
                    // Only top-level entries are compared with the auth file path and the
                    // "loaded"/"success" name filters; files inside subdirectories are always
                    // checked. The stop flag is likewise read only between top-level entries.
                    for (File file : files) {
                        if (stop) {
                            return;
                        }
                        if (file.getAbsolutePath().equals(authFile.getAbsolutePath())) {
                            //校验到授权文件本身，直接跳过
                            continue;
                        }
                        if (file.getName().contains("loaded")) {
                            continue;
                        }
                        if (file.getName().contains("success")) {
                            continue;
                        }
                        // checkMd5s removes each matched entry from authMd5s, so afterwards the
                        // map holds only listed files that were never found.
                        errMsg = checkMd5s(file, resDir, authMd5s);
                        if (!"".equals(errMsg)) {
                            callback.onAuthFail(errMsg);
                            return;
                        }
                    }
                    //3. file 剩余为0
                    if (authMd5s.size() > 0) {
                        callback.onAuthFail("miss file=" + authMd5s);
                        return;
                    } else {
                        //4. md5返回
                        String authFileMd5 = getFileMD5Digest(authFile);
                        // Hex digests contain only 0-9 and a-f, so "err_" can appear only in an
                        // error string from getFileMD5Digest.
                        if (authFileMd5 == null || authFileMd5.contains("err_")) {
                            callback.onAuthFail("auth_file:" + authFileMd5);
                        } else {
                            callback.onSuccess(authFileMd5, MODE_AUTH_FILE);
                        }
                    }
                } else {
                    //2.按照先序遍历的方式，获取所有文件的md5值,按照字符串的方式排序，然后返回md5值
                    ArrayList<String> md5s = new ArrayList<>();
                    for (File file : files) {
                        if (stop) {
                            return;
                        }
                        md5s.addAll(getMd5s(file));
                    }
                    Collections.sort(md5s, new Comparator<String>() {
                        @Override
                        public int compare(String o1, String o2) {
                            if (o1 == null) {
                                return -1;
                            } else {
                                return o1.compareTo(o2);
                            }
                        }
                    });

                    StringBuilder sb = new StringBuilder();
                    for (String md5 : md5s) {
                        // Sorting runs first, so the error reported is the lowest-sorting one, not
                        // necessarily from the first file read.
                        if (md5.contains("err_")) {
                            if (callback != null) {
                                callback.onNormalFail(ERR_EXCEPTION, md5);
                            }
                            return;
                        }
                        sb.append(md5);
                    }
                    String resString = sb.toString();
                    // The joined hex string is hashed as UTF-8 and returned as 32 lowercase hex
                    // characters.
                    callback.onSuccess(getMD5Digest(resString), MODE_ALL_FILE);
                }
            } catch (Throwable t) {
                if (callback != null) {
                    callback.onNormalFail(ERR_EXCEPTION, t.getMessage());
                }
            }
        }
    }

    /**
     * Returns "" when the subtree matches, or a message at the first extra or modified file;
     * matched entries are removed from authMd5s, so the map must be fresh for each run. The catch
     * returns the exception's message.
     */
    private static String checkMd5s(File file, File resDir, HashMap<String, String> authMd5s) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                String errMsg;
                for (File f : files) {
                    errMsg = checkMd5s(f, resDir, authMd5s);
                    if (!"".equals(errMsg)) {
                        return errMsg;
                    }
                }
                return "";
            } else {
                //相对路径 file_name
                String relativePath = file.getAbsolutePath().substring(resDir.getAbsolutePath().length() + 1);
                //从authFile列表中找到这个文件，然后比较md5值，如果不一致，直接报异常
                String authMd5 = authMd5s.get(relativePath);
                //授权列表中没有此文件（或md5值为空），视为多出的文件
                if (authMd5 == null || authMd5.length() == 0) {
                    return "more file=" + file.getAbsolutePath();
                } else {
                    String realMd5 = getFileMD5Digest(file);
                    if (!authMd5.equals(realMd5)) {
                        return "modified file=" + file.getAbsolutePath() + ",authMd5=" + authMd5 + ",realMd5=" + realMd5;
                    }
                    authMd5s.remove(relativePath);
                    // Each verified file adds a 100 ms pause, so 50 files take at least 5 seconds.
                    Thread.sleep(100);
                    return "";
                }
            }
        } catch (Throwable t) {
            return t.getMessage();
        }
    }

    /**
     * Nothing is thrown: a file's hashing failure appears as an "err_" string in the list, and any
     * other exception ends this subtree with what was collected so far.
     */
    private static ArrayList<String> getMd5s(File file) {
        ArrayList<String> md5s = new ArrayList<>();
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    md5s.addAll(getMd5s(f));
                }
            } else {
                md5s.add(getFileMD5Digest(file));
                Thread.sleep(100);
            }
        } catch (Throwable t) {
        }
        return md5s;
    }

    private static String decryptAuthFile(File authFile) {
        try {
            byte[] bytes = fileToByte(authFile.getAbsolutePath());
            byte[] dBytes = decryptByPublicKey(bytes);
            String result = new String(dBytes);
            return result;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Returns an empty array when the file is absent; otherwise reads it whole in CACHE_SIZE
     * chunks.
     */
    private static byte[] fileToByte(String filePath) throws Exception {
        byte[] data = new byte[0];
        File file = new File(filePath);
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
            byte[] cache = new byte[CACHE_SIZE];
            int nRead = 0;
            while ((nRead = in.read(cache)) != -1) {
                out.write(cache, 0, nRead);
                out.flush();
            }
            out.close();
            in.close();
            data = out.toByteArray();
        }
        return data;
    }

    /**
     * Reverses encryption made with the matching private key. A 300-byte input is decrypted as
     * blocks at offsets 0, 128 and 256 (128, 128 and 44 bytes), and the outputs are joined in
     * order.
     */
    private static byte[] decryptByPublicKey(byte[] encryptedData) throws Exception {

        byte[] keyBytes = decode(PUBLIC_KEY);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key publicK = keyFactory.generatePublic(x509KeySpec);

        // 对数据解密
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, publicK);

        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;

        // 对数据分段解密
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // The offset is advanced by block count rather than by cache.length, since PKCS#1
            // decryption returns fewer bytes than each block it reads.
            offSet = i * MAX_DECRYPT_BLOCK;
        }

        byte[] decryptedData = out.toByteArray();
        out.close();

        return decryptedData;
    }

    private static byte[] decode(String base64) throws Exception {
        return Base64.decode(base64.getBytes(), Base64.DEFAULT);
    }

    /**
     * A duplicate file_name keeps its last md5; a parse error or missing key stops reading but
     * keeps the pairs already read.
     */
    private static HashMap<String, String> parseAuthString(String authString) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONArray array = new JSONArray(authString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("file_name");
                String id = obj.getString("md5");
                map.put(name, id);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return map;
    }

    private static String getFileMD5Digest(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return "err_file_null";
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            in = new FileInputStream(file);
            digest = MessageDigest.getInstance("MD5");
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            in = null;
        } catch (Exception e) {
            return "err_" + e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        if (digest != null) {
            // The sign argument 1 keeps the digest positive; BigInteger drops leading zeros, so a
            // digest starting with byte 0x0a prints 31 characters and gets one "0" prepended.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            String bigIntString = bigInt.toString(16);
            while (bigIntString.length() < 32) {
                bigIntString = "0" + bigIntString;
            }
            return bigIntString;
        }
        return "err_digest_null";
    }

    /**
     * On failure the input string itself is returned instead of a digest.
     */
    private static String getMD5Digest(String data) {
        try {
            byte[] digest = getMD5Digest(data.getBytes("utf-8"));
            return bytes2HexString(digest);
        } catch (Exception e) {
            return data;
        }
    }

    private static byte[] getMD5Digest(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return messageDigest.digest(data);
        } catch (Exception e) {
            return data;
        }
    }

    private static String bytes2HexString(byte[] b) {
        String ret = "";
        String hex;
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
            // "ffffffff"; single digits are padded, so 0x05 becomes "05".
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex;
        }
        return ret;
    }

    public interface ResValidCallback {
        /**
         *
         * @param uniqueValue 资源目录的md5值
         * @param from : MODE_AUTH_FILE, MODE_ALL_FILE
         */
        void onSuccess(String uniqueValue, int from);

        /**
         *
         * @param error	有两种
         * 1. 目录下的文件与授权文件不一致（多出、缺少或被修改）
         * 2. 授权文件本身的md5值获取失败
         */
        void onAuthFail(String error);

        /**
         *
         * @param errorCode ERR_DIR_INCORRECT or ERR_AUTH_FILE_INCORRECT or ERR_EXCEPTION
         */
        void onNormalFail(int errorCode, String errorMessage);
    }
}
