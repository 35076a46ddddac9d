package com.fendador.ucpsdk;

import com.fendador.mobilesdks.BabyPrism;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <h1>Encryption Secure</h1>
 *
 *<p>
 *     Class for decrypting encrypted files.
 * </p>
 */
class EncryptionSecure {
    static EncryptionSecure instance_;
    BabyPrism mBabyPrism = new BabyPrism();

    /**
     * Length required for the initialization vector.
     */
    private final int INITIALIZATION_VECTOR_LENGTH = 16;
    /**
     * Required length for the salt.
     */
    private final int SALT_LENGTH = 8;
    /**
     * The constant salt that identifies the version 2 encryption scheme.
     */
    private final byte[] SIMPLIFIED_SALT = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The constant key used for the version 2 encryption scheme.
     */
    private final byte[] SIMPLIFIED_KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Creates the instance of the class.
     */
    private EncryptionSecure()
    {
        //Required for Singleton.
    }

    /**
     * <p>
     *     Gets the instance of the class.
     * </p>
     * @return the instance of the class.
     */
    static EncryptionSecure getInstance() {
        return instance_ == null ? new EncryptionSecure() : instance_;
    }

    /**
     * <p>
     *     Decrypts the supplied byte array with the key stored in the libbabyprism library.
     * </p>
     * @param data the data to decrypt.
     * @throws UcpException if there was any encryption error.
     * @return the decrypted data.
     */
    byte[] decryptFile(byte[] data) throws UcpException {

        //Split array into different for IV, salt and desired data.
        if (data.length < INITIALIZATION_VECTOR_LENGTH + SALT_LENGTH) {
            // An input shorter than 24 bytes (16 IV plus 8 salt) cannot hold the header and is
            // reported as a corrupt vendor database.
            throw new UcpException("The vendor database was corrupted.", UcpExceptionType.VENDOR_DATABASE_CORRUPT, Thread.currentThread().getStackTrace());
        }
        ByteBuffer wrapped = ByteBuffer.wrap(data);
        byte[] initializationVector = new byte[INITIALIZATION_VECTOR_LENGTH];
        byte[] salt = new byte[SALT_LENGTH];
        // Relative gets advance the buffer position, so the IV is read first, then the salt.
        // Everything after byte 24 is ciphertext; a 100-byte input leaves 76 bytes to decrypt.
        ByteBuffer wrappedPutInObjects = wrapped.get(initializationVector,0,INITIALIZATION_VECTOR_LENGTH)
                .get(salt,0,SALT_LENGTH);

        //Copy data after the arrays read.
        byte[] dataToDecrypt = new byte[wrappedPutInObjects.remaining()];
        wrappedPutInObjects.get(dataToDecrypt);
        //Run known crypto algorithms with standard known arguments.
        SecretKeyFactory secretKeyFactory;
        PBEKeySpec pbeKeySpec;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance(
                    "PBKDF2WithHmacSHA1");
            pbeKeySpec = new PBEKeySpec(mBabyPrism.jniGetFileEncryptionKey().toCharArray(), salt, 10000,
                    256);
            SecretKey secretKeyTmp;

            // If the salt equals SIMPLIFIED_SALT, the fixed SIMPLIFIED_KEY is used. Any other salt
            // derives a key with PBKDF2 (10000 iterations, 256 bits) from the native key text. The
            // native key is fetched on both paths.
            if (isVersion2EncryptionScheme(salt)) {
                secretKeyTmp = new SecretKeySpec(SIMPLIFIED_KEY, "AES");
            } else {
                secretKeyTmp = secretKeyFactory.generateSecret(pbeKeySpec);
            }

            // The derived secret is rewrapped as an AES key so the cipher accepts it. The 256-bit
            // output gives AES-256.
            SecretKey secret = new SecretKeySpec(secretKeyTmp.getEncoded(), "AES");

            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            aesCipher.init(Cipher.DECRYPT_MODE, secret,
                    new IvParameterSpec(initializationVector));
            return aesCipher.doFinal(dataToDecrypt);
        } catch (IllegalBlockSizeException e) {
            // Every crypto failure, including an algorithm the device lacks, is reported as a
            // corrupt vendor database.
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (BadPaddingException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (InvalidKeyException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (InvalidAlgorithmParameterException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (NoSuchAlgorithmException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (InvalidKeySpecException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        } catch (NoSuchPaddingException e) {
            throw new UcpException(e.getLocalizedMessage(), UcpExceptionType.VENDOR_DATABASE_CORRUPT,e.getStackTrace());
        }
    }
    /**
     * <p>
     *     Determines if the data uses the version 2 encryption scheme based on whether the salt
     *     used for encryption matches the constant salt.
     * </p>
     * @param salt the salt for the encrypted data.
     * @return true for the version 2 scheme, else false.
     */
    public boolean isVersion2EncryptionScheme(byte[] salt)
    {
        int saltIndex;
        // Only salt.length bytes are compared. The salt passed here is always 8 bytes, the length
        // of SIMPLIFIED_SALT.
        for (saltIndex = 0; saltIndex < salt.length; saltIndex++) {
            if (salt[saltIndex] != SIMPLIFIED_SALT[saltIndex]) {
                return false;
            }
        }
        return true;
    }
}
