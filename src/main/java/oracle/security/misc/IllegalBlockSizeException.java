/*
 * Checked GeneralSecurityException subtype, with or without a message; it holds no state of its
 * own.
 */
package oracle.security.misc;

import java.security.GeneralSecurityException;

public class IllegalBlockSizeException extends GeneralSecurityException
{
  public IllegalBlockSizeException(){super();}
  public IllegalBlockSizeException(String msg){super(msg);}
}
