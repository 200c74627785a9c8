/*
 * Checked GeneralSecurityException subtype, with or without a message; it holds no state of its
 * own.
 */
package oracle.security.misc;

import java.security.GeneralSecurityException;

public class UnsupportedPaddingException extends GeneralSecurityException
{
  public UnsupportedPaddingException(){super();}
  public UnsupportedPaddingException(String msg){super(msg);}
}
