/* Stand-in (stubs/): the encryption of Plasmo Voice audio. */
package su.plo.voice.api.encryption;

/**
 * Encrypts and decrypts audio frames.
 */
public interface Encryption {

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
