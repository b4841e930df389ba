/*
 * Hashes a password with RxCr.crypt, first with a salt that RxCr picks, then with a given salt. It
 * checks that hashing the same password again with the stored hash as the salt reproduces that
 * hash, and that a different password does not.
 */
package belsatec.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The login hashes the typed password with the stored hash as salt and compares the results.
 */
public class RxCrTest {

    @Test
    public void samePasswordGivesTheStoredHash() {
        String stored = RxCr.crypt("secret1");
        // The default hash is 13 characters long and does not contain the password in plain form.
        assertEquals(13, stored.length());
        assertEquals(stored, RxCr.crypt(stored, "secret1"));
    }

    @Test
    public void otherPasswordDoesNotMatch() {
        String stored = RxCr.crypt("secret1");
        assertNotEquals(stored, RxCr.crypt(stored, "secret2"));
        assertFalse(stored.contains("secret1"));
    }

    @Test
    public void longStoredHashesKeepTheirMethod() {
        // With a salt starting $6$, the full longer output must still serve as the salt for the
        // next call and give the same result.
        String stored = RxCr.crypt("$6$abcdefgh$", "secret1");
        assertEquals(stored, RxCr.crypt(stored, "secret1"));
    }
}
