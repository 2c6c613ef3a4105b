package aero.sita.pts.commonx.beans;

import java.util.UUID;

/**
 * <p>Description: The Agent class identifies the agent that this program works for.</p>
 */

public class Agent {

  private static final String uniqueId = UUID.randomUUID().toString();

  /**
   * @return this agent's id, the same for the life of the process
   */
  public static String getUniqueId() {
    return uniqueId;
  }
}
