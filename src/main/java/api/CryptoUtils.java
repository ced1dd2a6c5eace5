package api;

import android.util.Base64;
import android.util.Log;

import logging.AppLog;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class CryptoUtils {

	/**
     * Decode generic Encoded message into RSAPublicKey or RSAPrivateKey
     * @param keyName   "public-key" or "private-key"
     * @param enc       Coded message
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
	public static java.security.Key decodeKey(String keyName, byte[] enc) throws NoSuchAlgorithmException, InvalidKeySpecException {
        java.security.KeyFactory keyFactory = null;
        java.security.spec.KeySpec keySpec = null;
        // Public keys are expected in X.509 SubjectPublicKeyInfo encoding and private keys in
        // PKCS#8; any other keyName returns null.
        if ("public-key".equals(keyName)) {
            keySpec = new X509EncodedKeySpec(enc);
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } else if ("private-key".equals(keyName)) {
            keySpec = new PKCS8EncodedKeySpec(enc);
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        }
        return null;
    }

    /**
     * Run cipher algorithm
     * @param transformation  Cipher string, e.g. "RSA/ECB/PKCS1Padding"
     * @param mode      Cipher mode, e.g. Cipher.ENCRYPT_MODE / Cipher.DECRYPT_MODE
     * @param key       public or private key
     * @param encData   input data
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
	public static byte[] runCipher(String transformation, int mode, java.security.Key key, byte[] encData) throws InvalidKeyException
            , NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is created per call, so no Cipher instance is shared between threads.
        final Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key);
        // doFinal processes the whole input in one block; for RSA the input must fit within one
        // key-size block.
        return cipher.doFinal(encData);
    }

    /**
     * Generate RSA key pair
     * @throws NoSuchAlgorithmException
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Key size is 2048 bits; generating the key can be slow, so avoid calling this on the UI
        // thread.
        keyGen.initialize(2048);
        return keyGen.genKeyPair();
    }

    /**
     * Obtain encoded data of a key
     * @param key
     */
    public static byte[] getEncodedKey(Key key) {
    	return key.getEncoded();
    }

    /**
     * Convenience method to get hex MD5 digest of input text
     * @param text
     */
    public static String md5Hex(String text) {
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text must encode the same
            // way for matching digests.
            mDigest.update(text.getBytes());
            final byte[] digestBytes = mDigest.digest();
            final StringBuilder md5 = new StringBuilder();
            for(byte b : digestBytes){
                String h = Integer.toHexString(0xff & b);
                // Pads single-digit bytes so every byte gives two hex digits, e.g. 0x0a becomes
                // "0a" and the result is always 32 characters.
                if(h.length() == 1){
                	md5.append('0');
                }
                md5.append(h);
            }
            return md5.toString();
        } catch (NoSuchAlgorithmException ignored) {
        }
        // Returns "" if MD5 is unavailable, which callers cannot tell apart from a real digest.
        return "";
    }

    /**
     * Get SHA-256 digest of input text and Base64url (url&filename encode) encoded
     * @param text
     */
    public static String sha256Base64(String text) {
    	try {
            final MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(text.getBytes());
            final byte[] sigBytes = mDigest.digest();
            // URL-safe, unpadded, single-line output: a 32-byte digest becomes 43 characters.
            return Base64.encodeToString(sigBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
        	AppLog.logger.log(Log.ERROR, CryptoUtils.class, "Digest failed", e);
        }
        return null;
    }

    /**
     * Sign string with private key
     * @param pk
     * @param text
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
	public static byte[] signSha256(PrivateKey pk, String text) throws InvalidKeyException,
    		NoSuchAlgorithmException, SignatureException {
        final Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pk);
        // Signs the platform-default-charset bytes of the text; the verifier must hash the same
        // bytes.
        sig.update(text.getBytes());
        return sig.sign();
    }

}
