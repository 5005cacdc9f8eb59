/*
 * Checks that Encryption output decrypts back with the same password, and that another password
 * never yields the original text.
 */
package com.talmenix.ssh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.junit.Test;

public class EncryptionTest {

    @Test
    public void encryptThenDecrypt() {
        String encrypted = Encryption.encrypt("secret text", "password");
        assertTrue(encrypted, encrypted.endsWith("="));
        assertEquals("secret text", Encryption.decryptPass(encrypted, "password"));
        // A wrong password may give other text or make jasypt throw; either outcome passes.
        try {
            assertNotEquals("secret text", Encryption.decryptPass(encrypted, "other"));
        } catch (EncryptionOperationNotPossibleException expected) {
            // jasypt refuses a wrong password
        }
    }
}
