/*
 * A checked security exception, with or without a message, declared by the cipher's final steps.
 */
package oracle.security.misc;

import java.security.GeneralSecurityException;

public class BadPaddingException extends GeneralSecurityException
{
  public BadPaddingException(){super();}
  public BadPaddingException(String msg){super(msg);}
}
