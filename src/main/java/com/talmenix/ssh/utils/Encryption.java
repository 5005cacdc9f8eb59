/*
 * Encrypts and decrypts text with jasypt's BasicTextEncryptor under the caller's password, adding
 * a trailing "=" on encryption that decryption removes again.
 */
package com.talmenix.ssh.utils;

import org.jasypt.util.text.BasicTextEncryptor;

public class Encryption {

    public static String encrypt(String toEncrypt, String password){
        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword(password);
        return textEncryptor.encrypt(toEncrypt)+"=";

    }

    public static String decryptPass(String encPass, String password) {
        BasicTextEncryptor textEncryptor = new BasicTextEncryptor();
        textEncryptor.setPassword(password);
        // Drops the one character that encrypt appended before decrypting; an empty encPass makes
        // substring throw.
        return textEncryptor.decrypt(encPass.substring(0, encPass.length()-1));

    }
}
