package com.service.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The PIN is stored encrypted with a salt and read back with the same salt (AuthenticationActivity). */
public class CryptoHelperTest {
    @Test
    public void pinRoundTripsThroughItsSalt() throws Exception {
        String salt = CryptoHelper.generateSalt();
        String stored = CryptoHelper.encryptPassword(salt, "1234");
        assertEquals("1234", CryptoHelper.decryptPassword(salt, stored));
        assertNotEquals(stored, CryptoHelper.encryptPassword(CryptoHelper.generateSalt(), "1234"));
        assertNull(CryptoHelper.decryptPassword(salt, ""));
    }
}
