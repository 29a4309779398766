/*
 * Holds one stored kit: its name, serialized item bytes and cooldown seconds.
 */
package org.elnovan.basisERA.modules.kit;

public record Kit(String name, byte[] items, int cooldownSeconds) {}
