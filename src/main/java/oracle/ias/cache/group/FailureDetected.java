package oracle.ias.cache.group;

/**
 * Failure Detected object to return after detecting a failure of a remote
 * member.
 */
public class FailureDetected{
  /**
   * The remote member whose failure was detected.
   */
  public Address address;

  public FailureDetected(Address addr){
    address = addr;
  }
}
