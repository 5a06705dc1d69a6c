/*
 * Computes a CubeHash-style hash over a state of 32 ints, each holding one 16-bit word. The
 * constructor seeds three words from its parameters and runs i rounds. update absorbs input in
 * b-byte blocks, XORing each block into the leading words and running r rounds. digest pads the
 * leftover bytes, absorbs them, flips a bit in the last word, runs f rounds and emits h/8 bytes.
 * digest changes the state, so each instance yields one digest.
 */
package com.valraro.viewer.security;

import java.util.Arrays;

/**
 * CubeHash variant working on 16-bit state words.
 */
public class CubeHash {

  private final int i;
  private final int r;
  private final int b;
  private final int f;
  private final int h;

  private final int[] state;
  private byte[] remaining;

  public CubeHash(int i, int r, int b, int f, int h) {
    this.i = i;
    this.r = r;
    this.b = b;
    this.f = f;
    this.h = h;

    this.state = new int[32];
    this.state[0] = this.h / 8;
    this.state[1] = this.b;
    this.state[2] = this.r;

    // Wait for next update
    this.remaining = new byte[0];

    for (int j = 0; j < this.i; j++) {
      this.round();
    }

  }

  /**
   * Defaults give 160 start-up rounds, 16 rounds per 32-byte block, 160 final rounds and a 32-byte
   * digest.
   */
  public CubeHash() {
    this(160, 16, 32, 160, 256);
  }

  /**
   * Rotates a 16-bit word left by n, and x must already fit in 16 bits; for example, x=0x8001 and
   * n=7 give 0x0080 | 0x0040 = 0x00C0.
   */
  private int rotl(int x, int n) {
    return ((x << n) & 0xffff) | (x >> (16 - n) & 0xffff);
  }

  private void pad() {
    // Padding is 1 to b bytes, so the 0x80 marker always fits; for example, 5 leftover bytes with
    // b=32 get 27 bytes of padding, making one 32-byte block, and an empty remainder gets a full
    // block.
    int padding = this.b - (this.remaining.length % this.b);

    byte[] buf = new byte[this.remaining.length + padding];
    System.arraycopy(this.remaining, 0, buf, 0, this.remaining.length);
    buf[this.remaining.length] = (byte) 0x80;

    this.remaining = buf;

  }

  private void xorState(byte[] chunk) {
    // Packs byte pairs little-endian into words, so the chunk length must be even and at most 64.
    for (int i = 0; i < chunk.length; i += 2) {
      int x = Byte.toUnsignedInt(chunk[i]);
      x |= Byte.toUnsignedInt(chunk[i + 1]) << 8;
      this.state[i / 2] ^= x;
    }
  }

  /**
   * Adds the first 16 words into the last 16 modulo 2^16, rotates the first 16, then swaps and
   * XORs word groups; masking and rotl keep every word within 16 bits.
   */
  private void round() {
    for (int i = 0; i < 16; i++) {
      this.state[i + 16] += this.state[i];
      this.state[i + 16] &= 0xffff; // safe unsigned addition
      this.state[i] = rotl(this.state[i], 7);
    }

    for (int i = 0; i < 8; i++) {
      int tmp = this.state[i];
      this.state[i] = this.state[i + 8];
      this.state[i + 8] = tmp;
    }

    for (int i = 0; i < 16; i++) {
      this.state[i] ^= this.state[i + 16];
    }

    for (int i = 0; i < 2; i++) {
      for (int j = 16; j < 32; j += 4) {
        int tmp = this.state[i + j];
        this.state[i + j] = this.state[i + j + 2];
        this.state[i + j + 2] = tmp;
      }
    }

    for (int i = 0; i < 16; i++) {
      this.state[i + 16] += this.state[i];
      this.state[i + 16] &= 0xffff; // safe unsigned addition
      this.state[i] = rotl(this.state[i], 11);
    }

    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 4; j++) {
        int tmp = this.state[(i * 8) + j];
        this.state[(i * 8) + j] = this.state[(i * 8) + j + 4];
        this.state[(i * 8) + j + 4] = tmp;

      }
    }

    for (int i = 0; i < 16; i++) {
      this.state[i] ^= this.state[i + 16];
    }
    for (int i = 16; i < 32; i += 2) {
      int tmp = this.state[i];
      this.state[i] = this.state[i + 1];
      this.state[i + 1] = tmp;
    }

  }

  public void update(byte[] msg) {
    byte[] buf = new byte[this.remaining.length + msg.length];

    System.arraycopy(this.remaining, 0, buf, 0, this.remaining.length);
    System.arraycopy(msg, 0, buf, this.remaining.length, msg.length);

    this.remaining = buf;

    // Bytes short of a whole block wait in remaining for the next update or for digest.
    while (this.remaining.length >= this.b) {

      byte[] chunk = Arrays.copyOfRange(this.remaining, 0, this.b);

      this.xorState(chunk);

      for (int i = 0; i < this.r; i++) {
        this.round();
      }

      this.remaining = Arrays.copyOfRange(this.remaining, chunk.length, this.remaining.length);
    }
  }

  public byte[] digest() {
    this.pad();

    this.xorState(this.remaining);

    for (int i = 0; i < this.r; i++) {
      this.round();
    }

    // Flipping the low bit of the last word marks the switch from block processing to the f final
    // rounds.
    this.state[this.state.length - 1] ^= 1;
    for (int i = 0; i < this.f; i++) {
      this.round();
    }

    byte[] d = new byte[this.h / 8];
    // Each word yields two bytes, low byte first, so h=256 reads the first 16 words.
    for (int i = 0; i < d.length; i += 2) {
      int x = this.state[i / 2];
      d[i] = (byte) (x & 0xff);
      d[i + 1] = (byte) ((x & 0xff00) >> 8);
    }

    return d;
  }

  public String hexdigest() {
    byte[] d = this.digest();

    StringBuilder result = new StringBuilder();
    for (byte b : d) {
      // Formatter treats a negative byte as unsigned, so -1 prints as ff.
      result.append(String.format("%02x", b));
    }

    return result.toString();
  }

}
