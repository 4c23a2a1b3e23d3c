/*
 * Names the KeyModule map key's class as a string. keepFieldType only references that type.
 */
package com.belmevo.app.ui.skills;

public final class AgentCloudSkillsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.belmevo.app.ui.skills.AgentCloudSkillsViewModel";

  static AgentCloudSkillsViewModel keepFieldType;
}
