package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.TransparencyGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Provides a cache for the basic appearance placeholders for on and off, down and normal states
 * and simplifies fetching or creating them.
 */
public class AppearanceCache {

  /**
   * The states of button, check-boxes and radio-buttons
   */
  public enum AppearanceState {
    NORMAL_ON,
    NORMAL_OFF,
    DOWN_ON,
    DOWN_OFF
  }

  /**
   * Internal map to hold the states.
   */
  private Map<AppearanceState, TransparencyGroup> states;

  /**
   * Creates an empty cache.
   */
  public AppearanceCache() {
    // Each field or group owns its own cache, and nothing is shared between them.
    states = new HashMap<>();
  }

  /**
   * Get an appearance state from the cache or create and cache it.
   *
   * @param state    The state requested.
   * @param supplier A supplier creating the state if not already in the cache.
   * @return the cached or newly created appearance
   */
  public @Nonnull TransparencyGroup getOrCreate(AppearanceState state, Supplier<@Nonnull TransparencyGroup> supplier) {
    // The supplier runs only on the first request for a state. Later calls return the cached
    // instance, even with a different supplier.
    return states.computeIfAbsent(state, key -> supplier.get());
  }
}
