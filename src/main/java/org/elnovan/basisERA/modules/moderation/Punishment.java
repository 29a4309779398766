package org.elnovan.basisERA.modules.moderation;

/** Value type for a stored punishment row. */
public record Punishment(String reason, String by, long createdAt, long expiresAt) {

  /** A punishment with {@code expiresAt == 0} is permanent. */
  public boolean permanent() {
    return expiresAt == 0L;
  }

  /** {@code true} while the punishment still applies (not expired). */
  public boolean active(long now) {
    // Expiry is exclusive. With expiresAt 1000, the punishment is inactive at now 1000.
    return permanent() || expiresAt > now;
  }
}
