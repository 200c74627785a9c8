/*
 * Password-based cipher that derives a 3DES key and IV from a password, salt and iteration count
 * with an HMAC-SHA1 chained scheme. It then hands all data processing to a CipherCore obtained as
 * "3DES/CBC/PKCS5Padding". Initialisation goes through initWithSpec: init passes a null spec,
 * which makes it generate a random salt and use the default iteration count. initWithParams first
 * converts JCE "PBE" AlgorithmParameters into a PbeParamSpec. initWithSpec derives the key bytes,
 * splits them into key and IV, and sets up the engine. The salt and count it used are kept in
 * params, so the decrypting side can rebuild the same key.
 */
package oracle.security.misc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Random;

public class PbeCipher2 extends CipherSpiBase
{
  /**
   * Salt and iteration count actually in effect, as a JCE "PBE" parameter object returned by
   * getParameters.
   */
  private AlgorithmParameters params;
  /**
   * Number of bytes taken from the front of the derived output to form the 3DES key.
   */
  private final static int keySize = 24;
  /**
   * SHA-1 output length, used both as the HMAC output size and as the size of each derivation
   * block.
   */
  private final static int digestSize = 20;
  /**
   * Created anew by each initWithSpec call and null before that, so update, finish, getIV and the
   * other delegating methods need a prior init.
   */
  private CipherCore engine;
  /**
   * Number of IV bytes taken from the tail of the derived output.
   */
  private final static int ivSize = 8;
  
  protected void setPadding(String padding)
  {
  }
  
  protected int finish(byte[] input, 
                       int inOffset, 
                       int length, 
                       byte[] output, 
                       int outOffset)
    throws CipherBufferException, 
           IllegalBlockSizeException,
           BadPaddingException
  {
    return engine.finish(input, inOffset, length, output, outOffset);
  }
  
  protected byte[] update(byte[] input, int inOffset, int length)
  {
    return engine.update(input, inOffset, length);
  }
  
  protected int update(byte[] input, 
                       int inOffset, 
                       int length, 
                       byte[] output, 
                       int outOffset)
    throws CipherBufferException
  {
    return engine.update(input, inOffset, length, output, outOffset);
  }
  
  protected int getOutputSize(int length)
  {
    return engine.getOutputSize(length);
  }
  
  protected AlgorithmParameters getParameters()
  {
    return params;
  }
  
  protected void initWithParams(int opmode, 
                                Key key, 
                                AlgorithmParameters alparams, 
                                Random random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Null parameters are allowed; initWithSpec then generates a salt.
    if(alparams!=null && !alparams.getAlgorithm().equals("PBE"))
      throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    try
    {
      params = alparams;
     // alparams should be of PBEParamaterSpec
      AlgorithmParameterSpec spec = null;
      if(alparams!=null)
      {
        // The JCE spec class is loaded by name; if it is absent, that is reported as an
        // InternalError rather than as a parameter problem.
        Class pbeParamSpec = Class.forName("javax.crypto.spec.PBEParameterSpec");
        spec = alparams.getParameterSpec(pbeParamSpec);
        javax.crypto.spec.PBEParameterSpec pbe = (javax.crypto.spec.PBEParameterSpec) spec;
        // Repackaged because initWithSpec accepts only PbeParamSpec.
        spec = new PbeParamSpec(pbe.getSalt(), pbe.getIterationCount());
      }
      initWithSpec(opmode, key, spec, random);
    }      
    catch(InvalidParameterSpecException e)
    {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter is not of PBE");
    }
    catch(ClassNotFoundException ce)
    {
      throw new InternalError("PBEParameterSpec is not found");
    }
  }
  
  protected int getBlockSize()
  {
    return engine.getBlockSize();
  }

  protected byte[] getIV()
  {
    return engine.getIV();
  }
  
  protected void init(int opmode, Key key, Random random)
    throws InvalidKeyException
  {
    try
    {
      // initWithSpec wraps every failure as InvalidAlgorithmParameterException, so any failure
      // here surfaces as an InternalError.
      initWithSpec(opmode, key, null, random);
    }
    catch(InvalidAlgorithmParameterException e)
    {
      throw new InternalError(e.getMessage());
    }
  }
  
  private DesEdeKey makeDesKey(byte[] cryptKey)
  {
    // Takes derived bytes 0 to 23. The IV comes from the last 8 bytes, so with a 32-byte
    // derivation the key and IV do not overlap.
    byte desEdeKey[] = new byte[keySize];
    System.arraycopy(cryptKey, 0, desEdeKey, 0, keySize);
    return new DesEdeKey(desEdeKey);
  }
  
  protected void initWithSpec(int opmode, 
                              Key key, 
                              AlgorithmParameterSpec spec, 
                              Random random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if(key==null) throw new InvalidKeyException("Missing password");
    if(spec!=null && !(spec instanceof PbeParamSpec))
    {
      throw new InvalidAlgorithmParameterException("parameter is not PBEParameterSpec");
    }
    try
    {
      engine = CipherCore.getInstance("3DES/CBC/PKCS5Padding");
      // The salt length follows the engine block size, and the iteration count is PbeParamSpec's
      // default.
      if(spec==null) // if spec is null, generate salt
      {
        if(random==null) random = new SecureRandom();
        byte saltData[] = new byte[engine.getBlockSize()];
        random.nextBytes(saltData);
        spec = new PbeParamSpec(saltData, PbeParamSpec.DEFAULT_ITERATIONS);
      }
      PbeParamSpec pbe = (PbeParamSpec) spec;
      // Rebuilt from the spec in effect, so a generated salt is what getParameters reports.
      params = AlgorithmParameters.getInstance("PBE");
      params.init(new javax.crypto.spec.PBEParameterSpec(pbe.getSalt(), pbe.getIterationCount()));
      // The key is derived before the split: the same array gives the IV from its back and the key
      // from its front.
      byte cryptKey[] = deriveKey(key, pbe);
      IvParamSpec theIv = extractIv(cryptKey);
      DesEdeKey desKey = makeDesKey(cryptKey);
      engine.initWithSpec(opmode, desKey, theIv, random);
    }
    catch(Exception e)
    {
      // Every failure, including a missing algorithm, is reported as this one exception type with
      // only the message kept.
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }
  
  /**
   * HMAC over SHA-1 with a 64-byte pad block. The inner digest is SHA1((key^0x36 padded) || data),
   * and the result is SHA1((key^0x5c padded) || inner).
   */
  static byte[] hmacSha1(byte[] key, byte[] data)
    throws NoSuchAlgorithmException
  {
    MessageDigest md = MessageDigest.getInstance("SHA");
    byte ipadData[] = new byte[64 + data.length];
    byte opadData[] = new byte[64 + digestSize];
    // A key longer than 64 bytes is replaced by its 20-byte digest; a key of exactly 64 bytes is
    // used as is.
    if(key.length > 64)
    {
      md.reset();
      key = md.digest(key);
    }
    int i;
    for(i = 0; i < key.length; i++)
    {
      ipadData[i] = (byte)(0x36 ^ key[i]);
      opadData[i] = (byte)(0x5c ^ key[i]);
    }
    
    // Past the key, XOR with zero leaves the bare pad constants.
    for(i = key.length; i < 64; i++)
    {
      ipadData[i] = 0x36;
      opadData[i] = 0x5c;
    }
    
    for(i = 0; i < data.length; i++)
    {
      ipadData[i + 64] = data[i];
    }
    
    md.reset();
    byte ds[] = md.digest(ipadData);
    
    // The inner digest fills opadData from offset 64, which is sized for exactly digestSize bytes.
    i = 64;
    for(int j = 0; i < 64 + digestSize; i++, j++)
    {
      opadData[i] = ds[j];
    }
    
    md.reset();
    return md.digest(opadData);
  }
  
  private IvParamSpec extractIv(byte keyOut[])
  {
    // The IV is the last 8 bytes of the derived array.
    return new IvParamSpec(keyOut, keyOut.length - ivSize, ivSize);
  }
  
  protected void setMode(String mode){}
  
  protected byte[] doFinal(byte[] input, int inOffset, int length)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return engine.doFinal(input, inOffset, length);
  }
  
  // Derives the 3DES key bytes followed by the IV bytes from the password,
  // PBKDF2-style with HMAC-SHA1 and a zero-based block counter.
  private byte[] deriveKey(Key key, PbeParamSpec spec)
    throws NoSuchAlgorithmException, IOException, InvalidKeyException
  {
    byte salt[] = spec.getSalt();
    byte secretKey[] = key.getEncoded();
    int count = spec.getIterationCount();
    
    // With an 8-byte engine block this is 32: 24 key bytes plus 8 IV bytes.
    int keylen = keySize + engine.getBlockSize();
    
    int hlen = digestSize;
    
    // Example: ceil(32/20) = 2 blocks, and the last block contributes 32 - 20 = 12 bytes.
    int nBlocks = (int)Math.ceil(keylen / (double)hlen);
    int nLastBlockLen = keylen - (nBlocks - 1) * hlen;
    
    byte scratchKeys[] = new byte[keylen];
    byte T[][] = new byte[nBlocks][hlen];
    // Every iteration's HMAC is kept, giving count rows of 20 bytes; count must be at least 1, or
    // the U[0] store fails.
    byte U[][] = new byte[count][hlen];
    
    // work holds the salt followed by a 4-byte counter slot that is rewritten for each block.
    byte work[] = new byte[salt.length + 4];
    int t;
    for(t = 0; t < salt.length; t++) work[t] = salt[t];
    
    for(t = 0; t < nBlocks; t++)
    {
      ByteArrayOutputStream bo = new ByteArrayOutputStream(4);
      DataOutputStream data = new DataOutputStream(bo);
      // DataOutputStream writes the int big-endian, so block 1 becomes 00 00 00 01.
      data.writeInt(t);
      byte counter[] = bo.toByteArray();
      
      for(int j = 0; j < 4; j++)
        work[salt.length + j] = counter[j];
      
      // U[0] is HMAC(password, salt||counter), and each later U is the HMAC of the one before it.
      U[0] = hmacSha1(secretKey, work);
      
      int u;
      for(u=1; u<count; u++)
      {
        U[u] = hmacSha1(secretKey, U[u-1]);
      }
      
      // T[t] starts as U[0] and is then XORed with U[1] through U[count-1].
      for(u = 0; u < hlen; u++)
      {
        T[t][u] = U[0][u];
      }
      
      for(u = 1; u < count; u++)
      {
        for(int j = 0; j < hlen; j++)
          T[t][j] = (byte)(T[t][j] ^ U[u][j]);
      }
    }
    
    // Full blocks are copied in order, and then only nLastBlockLen bytes of the last one.
    t = 0;
    for(int i = 0; i < nBlocks - 1; i++)
    {
      for(int j = 0; j < hlen; j++)
      {
        scratchKeys[t++] = T[i][j];
      }
    }
    
    for(t = 0; t < nLastBlockLen; t++)
    {
      scratchKeys[t + hlen * (nBlocks - 1)] = T[nBlocks - 1][t];
    }
    return scratchKeys;
  }
}
