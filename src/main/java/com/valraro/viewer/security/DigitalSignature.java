/*
 * Signs and checks byte messages with an Ed25519 key pair from the Bouncy Castle provider. The key
 * pair is generated when the component is constructed and is held only in memory. Each message is
 * first reduced to a CubeHash digest, and only that digest is signed or verified. The hex methods
 * wrap these with Spring's hex codec for text tokens.
 */
package com.valraro.viewer.security;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.security.crypto.codec.Hex;
import org.springframework.stereotype.Component;

@Component
public class DigitalSignature {
    private static final Provider PROVIDER = new BouncyCastleProvider();
    
    private final KeyPair keyPair;
    
    /**
     * A new key pair per instance means signatures made before a restart no longer verify.
     */
    public DigitalSignature() throws NoSuchAlgorithmException {
        keyPair = KeyPairGenerator.getInstance("Ed25519", PROVIDER).generateKeyPair();
        
    }
    
    public byte[] sign(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // A fresh CubeHash is needed for each call because digest alters its state.
        CubeHash c = new CubeHash();
        c.update(message);

        byte[] data = c.digest();
        
        Signature sig = Signature.getInstance("Ed25519", PROVIDER);
        
        sig.initSign(keyPair.getPrivate());
        
        sig.update(data);
        
        return sig.sign();
    }
    
    public String hexSign(byte[] message) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return new String(Hex.encode(sign(message)));
    }
    
    public boolean verify(byte[] message, byte[] signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        CubeHash c = new CubeHash();
        c.update(message);

        byte[] data = c.digest();
        
        Signature sig = Signature.getInstance("Ed25519", PROVIDER);
        
        sig.initVerify(keyPair.getPublic());
        
        sig.update(data);
        
        return sig.verify(signature);
    }
    
    public boolean hexVerify(byte[] message, String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        return verify(message, Hex.decode(signature));
    }
}
