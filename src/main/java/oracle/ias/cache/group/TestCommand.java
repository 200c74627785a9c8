package oracle.ias.cache.group;

import java.io.Serializable;

/**
 * A test hook carried as a user message. Receiver consumes it without
 * delivery when it is aimed at a group name or at the receiving member.
 */
public class TestCommand implements Serializable {
  /**
   * Fixed, so members can deserialize each other's commands.
   */
  static final long serialVersionUID = -2716539183572054371L;

  private Object target; // a group name (String) or an Address
  private int action;

  public TestCommand(Object target, int action) {
    this.target = target;
    this.action = action;
  }

  public Object getTarget() {
    return target;
  }

  public int getAction() {
    return action;
  }
}
