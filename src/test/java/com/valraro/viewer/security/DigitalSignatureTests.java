/*
 * Unit tests check that DigitalSignature's hex signatures verify only their own message and
 * signature, and that CubeHash gives the same digest however the input is split across update
 * calls.
 */
package com.valraro.viewer.security;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DigitalSignatureTests {

    @Test
    void signatureVerifiesOnlyItsOwnMessageUnchanged() throws Exception {
        // One instance signs and verifies, so both calls use the same object's state.
        DigitalSignature ds = new DigitalSignature();
        byte[] message = "sort by title".getBytes();
        String signature = ds.hexSign(message);
        assertTrue(ds.hexVerify(message, signature));
        assertFalse(ds.hexVerify("sort by id".getBytes(), signature));
        // Changing only the first hex digit between '0' and '1' must make verification fail.
        assertFalse(ds.hexVerify(message, (signature.startsWith("0") ? "1" : "0") + signature.substring(1)));
    }

    @Test
    void cubeHashOfAMessageInPiecesIsThatOfTheWhole() {
        byte[] message = new byte[200];
        // Seed 1 makes the 200 bytes the same on every run.
        new Random(1).nextBytes(message);
        CubeHash whole = new CubeHash();
        whole.update(message);
        CubeHash pieces = new CubeHash();
        // Splitting at byte 50 feeds 50 and then 150 bytes, which must hash like a single 200-byte
        // update.
        pieces.update(Arrays.copyOfRange(message, 0, 50));
        pieces.update(Arrays.copyOfRange(message, 50, 200));
        assertArrayEquals(whole.digest(), pieces.digest());
    }
}
