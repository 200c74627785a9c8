/*
 * Checked GeneralSecurityException subtype that PbeCipher2's update and finish methods declare.
 */
package oracle.security.misc;

import java.security.GeneralSecurityException;

public class CipherBufferException extends GeneralSecurityException
{
  public CipherBufferException(){super();}
  public CipherBufferException(String msg){super(msg);}
}
