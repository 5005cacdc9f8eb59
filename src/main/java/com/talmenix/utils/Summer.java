package com.talmenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper to compute MD5 sums of files and strings.
 */
public class Summer {

    /**
     * Gives the MD5 sum for a given file
     * 
     * @param in the File to calculate the MD5 sum
     * @return MD5 Hash sum followed by a space and the file name
     */
    public static String getSum(File in) {
        String sum = "";
        MessageDigest md = null;
        InputStream is = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Summer.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            is = new FileInputStream(in);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Summer.class.getName()).log(Level.SEVERE, null, ex);
            return sum;
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        try {
            // read returns -1 at end of file, which ends the loop. A 0 return would also end it.
            while ((read = is.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }

            byte[] md5sum = md.digest();
            BigInteger bigInt = new BigInteger(1, md5sum);
            // Padded to 32 hex digits: BigInteger alone drops the leading zeros.
            String output = String.format("%032x", bigInt);
            // The result looks like "<hex> <name>", where the name is only the last part of the
            // file path.
            sum = output + " " + in.getName();
        } catch (IOException e) {
            Logger.getLogger(Summer.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Logger.getLogger(Summer.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        // Returns "" when the file can't be opened or read.
        return sum;
    }

    /**
     * Gives the MD5 sum for a given string
     * 
     * @param pass the string to hash
     * @return MD5 Hash sum in hexadecimal
     */
    public static String getAsciiSum(String pass) {
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(Summer.class.getName()).log(Level.SEVERE, null, ex);
        }
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // different platforms.
        md.update(pass.getBytes());

        byte[] md5sum = md.digest();
        BigInteger bigInt = new BigInteger(1, md5sum);
        return String.format("%032x", bigInt);
    }
}
