// Stand-in of the phone's key store for tests and tries: Robolectric's host has no "AndroidKeyStore"
// and no "AndroidOpenSSL" provider. This one keeps RSA key pairs in memory under their alias (made by
// KeyPairGenerator "RSA" with an android KeyPairGeneratorSpec, as the app does) and serves them back as
// private-key entries; "AndroidOpenSSL" hands RSA/ECB/PKCS1Padding to the JDK's own cipher.
package stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

public final class DeviceKeyStore {
    /**
     * Keys live only in this static map, shared by every Store and Generator of the class loader
     * and lost when the JVM ends, whereas the phone's key store keeps them across runs.
     */
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
    }

    /** Registers both providers once per class loader. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Provider keyStore = new Provider("AndroidKeyStore", "1.0", "stand-in of the phone's key store") {};
        keyStore.put("KeyStore.AndroidKeyStore", Store.class.getName());
        keyStore.put("KeyPairGenerator.RSA", Generator.class.getName());
        Security.addProvider(keyStore);
        Provider openSsl = new Provider("AndroidOpenSSL", "1.0", "stand-in: the JDK's RSA cipher") {};
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
        Security.addProvider(openSsl);
    }

    /** The certificate of an entry: it only carries the public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * Gives the public key's own encoding, not the DER encoding of an X.509 certificate as the
         * phone's key store returns.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Both verify methods accept any key and never throw, whereas a real certificate throws
         * SignatureException when the key does not match its signature.
         */
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "stand-in certificate of " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            size = keysize;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and key size are read. The spec's subject, serial number and validity
            // dates, which the phone's key store writes into the entry's certificate, are ignored.
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) size = spec.getKeySize();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                if (alias != null) KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter protection) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new java.security.KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }
        /**
         * Gives the time of this call rather than the time the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Rsa extends CipherSpi {
        private Cipher cipher;

        private Cipher cipher() {
            try {
                if (cipher == null) cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
                return cipher;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 0; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher().getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return null; }
        @Override protected AlgorithmParameters engineGetParameters() { return null; }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher().init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            cipher().init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            cipher().init(opmode, key, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher().update(input, offset, len);
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                return cipher().update(input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len) {
            try {
                // A wrong key or bad padding comes out of Cipher.doFinal as IllegalStateException
                // here, not as the BadPaddingException the phone's cipher throws.
                return cipher().doFinal(input == null ? new byte[0] : input, offset, len);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) {
            try {
                return cipher().doFinal(input == null ? new byte[0] : input, offset, len, output, outOffset);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
