/*
 * Holds loader settings; duplicate keys are allowed unless setAllowDuplicateKeys(false) is called.
 */
package com.calvevo.starter.lib.snakeyaml;

/**
 * Configuration for loading behaviour.
 *
 */
public class LoaderOptions {
  private boolean allowDuplicateKeys = true;

  public boolean isAllowDuplicateKeys() {
    return allowDuplicateKeys;
  }

  public void setAllowDuplicateKeys(boolean allowDuplicateKeys) {
    this.allowDuplicateKeys = allowDuplicateKeys;
  }
}
