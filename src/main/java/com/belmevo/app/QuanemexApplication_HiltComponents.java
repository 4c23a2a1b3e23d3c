/*
 * Declares the Dagger and Hilt component tree for the app: one singleton root plus subcomponents
 * for activity-retained, service, activity, view-model, fragment, view and view-with-fragment
 * lifetimes. A parent can create a child only because it installs that child's builder module,
 * which names the child in subcomponents and binds the child's Builder to the matching Hilt
 * builder interface. The tree runs from SingletonC to ActivityRetainedC and ServiceC, from
 * ActivityRetainedC to ActivityC and ViewModelC, from ActivityC to FragmentC and ViewC, and from
 * FragmentC to ViewWithFragmentC. Each child sees every binding of its ancestors, and a class
 * gains injection when a component implements its injector interface.
 */
package com.belmevo.app;

import com.belmevo.app.di.AppModule;
import com.belmevo.app.ring.RingViewModel_HiltModules;
import com.belmevo.app.service.PushNotificationService_GeneratedInjector;
import com.belmevo.app.ui.cc.AgentComposeVoiceViewModel_HiltModules;
import com.belmevo.app.ui.cc.CCCloudSkillsViewModel_HiltModules;
import com.belmevo.app.ui.cc.CCSessionViewModel_HiltModules;
import com.belmevo.app.ui.cc.CcConnectionViewModel_HiltModules;
import com.belmevo.app.ui.cc.ClaudeCodeViewModel_HiltModules;
import com.belmevo.app.ui.cc.SlashCommandViewModel_HiltModules;
import com.belmevo.app.ui.chat.ChatMediaAccessEntryPoint;
import com.belmevo.app.ui.chat.ChatViewModel_HiltModules;
import com.belmevo.app.ui.codex.CodexCloudSkillsViewModel_HiltModules;
import com.belmevo.app.ui.codex.CodexConnectionViewModel_HiltModules;
import com.belmevo.app.ui.codex.CodexFilePreviewViewModel_HiltModules;
import com.belmevo.app.ui.codex.CodexSessionViewModel_HiltModules;
import com.belmevo.app.ui.components.AgentPresenceViewModel_HiltModules;
import com.belmevo.app.ui.components.EngineUsageViewModel_HiltModules;
import com.belmevo.app.ui.computer.ComputerViewModel_HiltModules;
import com.belmevo.app.ui.computerfocus.ComputerFocusHintViewModel_HiltModules;
import com.belmevo.app.ui.cron.CronViewModel_HiltModules;
import com.belmevo.app.ui.cursor.CursorConnectionViewModel_HiltModules;
import com.belmevo.app.ui.dsh.DshViewModel_HiltModules;
import com.belmevo.app.ui.grok.GrokChatViewModel_HiltModules;
import com.belmevo.app.ui.home.HomeViewModel_HiltModules;
import com.belmevo.app.ui.kimi.AntigravityViewModel_HiltModules;
import com.belmevo.app.ui.kimi.KimiViewModel_HiltModules;
import com.belmevo.app.ui.kimi.OpenCodeViewModel_HiltModules;
import com.belmevo.app.ui.login.SetPasswordViewModel_HiltModules;
import com.belmevo.app.ui.membership.MembershipArrivalViewModel_HiltModules;
import com.belmevo.app.ui.navigation.PushNavigationViewModel_HiltModules;
import com.belmevo.app.ui.nextingtasks.ConsoleInboxViewModel_HiltModules;
import com.belmevo.app.ui.onboarding.ConnectionGuideViewModel_HiltModules;
import com.belmevo.app.ui.onboarding.ConnectionSetupViewModel_HiltModules;
import com.belmevo.app.ui.onboarding.OnboardingPostLoginViewModel_HiltModules;
import com.belmevo.app.ui.openclaw.OpenClawManagementViewModel_HiltModules;
import com.belmevo.app.ui.pi.PiViewModel_HiltModules;
import com.belmevo.app.ui.rating.AppRatingPromptViewModel_HiltModules;
import com.belmevo.app.ui.remote.RemoteHostListViewModel_HiltModules;
import com.belmevo.app.ui.remote.RemoteSessionViewModel_HiltModules;
import com.belmevo.app.ui.remote.RemoteSettingsViewModel_HiltModules;
import com.belmevo.app.ui.remote.terminal.TerminalDependencies_HiltModules;
import com.belmevo.app.ui.settings.DebugLogViewModel_HiltModules;
import com.belmevo.app.ui.settings.DictionarySectionViewModel_HiltModules;
import com.belmevo.app.ui.settings.E2ERecoveryViewModel_HiltModules;
import com.belmevo.app.ui.settings.E2ESafetyNumberViewModel_HiltModules;
import com.belmevo.app.ui.settings.E2ESupportAccessViewModel_HiltModules;
import com.belmevo.app.ui.settings.HiltWrapper_BleManagerEntryPoint;
import com.belmevo.app.ui.settings.NotificationsSectionViewModel_HiltModules;
import com.belmevo.app.ui.settings.ProblemFeedbackViewModel_HiltModules;
import com.belmevo.app.ui.settings.SecurityEventViewModel_HiltModules;
import com.belmevo.app.ui.settings.SettingsViewModel_HiltModules;
import com.belmevo.app.ui.settings.StorageViewModel_HiltModules;
import com.belmevo.app.ui.settings.SubscriptionLifecycleViewModel_HiltModules;
import com.belmevo.app.ui.settings.TwoFactorSetupViewModel_HiltModules;
import com.belmevo.app.ui.settings.TwoFactorStatusViewModel_HiltModules;
import com.belmevo.app.ui.settings.TwoFactorStepUpViewModel_HiltModules;
import com.belmevo.app.ui.settings.VoiceHistoryViewModel_HiltModules;
import com.belmevo.app.ui.share.ShareDeliveryViewModel_HiltModules;
import com.belmevo.app.ui.share.ShareToAgentActivity_GeneratedInjector;
import com.belmevo.app.ui.share.ShareToAgentViewModel_HiltModules;
import com.belmevo.app.ui.skills.AgentCloudSkillsViewModel_HiltModules;
import com.belmevo.app.ui.skills.SkillsViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class QuanemexApplication_HiltComponents {
  /**
   * Private so the holder cannot be instantiated from outside; it only groups the nested
   * components and builder modules.
   */
  private QuanemexApplication_HiltComponents() {
  }

  /**
   * Leaf component for views created with a fragment context; it installs no modules, so
   * everything it can inject comes from its ancestors FragmentC, ActivityC, ActivityRetainedC and
   * SingletonC.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Dagger implements this builder; extending ViewWithFragmentComponentBuilder lets
     * ViewWithFragmentCBuilderModule bind it, so Hilt's view manager can request it by the Hilt
     * type without naming this class.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Fragment-lifetime component created from ActivityC. Installing ViewWithFragmentCBuilderModule
   * makes ViewWithFragmentC its child, and ViewWithFragmentComponentBuilderEntryPoint exposes that
   * builder so ViewComponentManager can fetch it from a fragment's component. FragmentEntryPoint
   * hands fragments Hilt's default view model factory, so view models requested in a fragment go
   * through the same factory as in activities.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound to FragmentComponentBuilder by FragmentCBuilderModule, which ActivityC installs.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Component for views attached directly to an activity; as a child of ActivityC rather than
   * FragmentC, it cannot inject anything bound only in a fragment component.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * One instance is built per view model. Each BindsModule here adds its entry to the map that
   * HiltViewModelFactory reads through ViewModelFactoriesEntryPoint, and each has a matching
   * KeyModule in ActivityRetainedC that announces the key. The two lists name the same
   * _HiltModules classes, so adding or removing one must touch both, or Hilt's factory will not
   * treat that view model as injectable. Because this component hangs off ActivityRetainedC and
   * not ActivityC, view models cannot inject activity, fragment or view bindings.
   */
  @Subcomponent(
      modules = {
          AgentCloudSkillsViewModel_HiltModules.BindsModule.class,
          AgentComposeVoiceViewModel_HiltModules.BindsModule.class,
          AgentPresenceViewModel_HiltModules.BindsModule.class,
          AntigravityViewModel_HiltModules.BindsModule.class,
          AppRatingPromptViewModel_HiltModules.BindsModule.class,
          CCCloudSkillsViewModel_HiltModules.BindsModule.class,
          CCSessionViewModel_HiltModules.BindsModule.class,
          CcConnectionViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          ClaudeCodeViewModel_HiltModules.BindsModule.class,
          CodexCloudSkillsViewModel_HiltModules.BindsModule.class,
          CodexConnectionViewModel_HiltModules.BindsModule.class,
          CodexFilePreviewViewModel_HiltModules.BindsModule.class,
          CodexSessionViewModel_HiltModules.BindsModule.class,
          ComputerFocusHintViewModel_HiltModules.BindsModule.class,
          ComputerViewModel_HiltModules.BindsModule.class,
          ConnectionGuideViewModel_HiltModules.BindsModule.class,
          ConnectionSetupViewModel_HiltModules.BindsModule.class,
          ConsoleInboxViewModel_HiltModules.BindsModule.class,
          CronViewModel_HiltModules.BindsModule.class,
          CursorConnectionViewModel_HiltModules.BindsModule.class,
          DebugLogViewModel_HiltModules.BindsModule.class,
          DictionarySectionViewModel_HiltModules.BindsModule.class,
          DshViewModel_HiltModules.BindsModule.class,
          E2ERecoveryViewModel_HiltModules.BindsModule.class,
          E2ESafetyNumberViewModel_HiltModules.BindsModule.class,
          E2ESupportAccessViewModel_HiltModules.BindsModule.class,
          EngineUsageViewModel_HiltModules.BindsModule.class,
          GrokChatViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          KimiViewModel_HiltModules.BindsModule.class,
          MembershipArrivalViewModel_HiltModules.BindsModule.class,
          NotificationsSectionViewModel_HiltModules.BindsModule.class,
          OnboardingPostLoginViewModel_HiltModules.BindsModule.class,
          OpenClawManagementViewModel_HiltModules.BindsModule.class,
          OpenCodeViewModel_HiltModules.BindsModule.class,
          PiViewModel_HiltModules.BindsModule.class,
          ProblemFeedbackViewModel_HiltModules.BindsModule.class,
          PushNavigationViewModel_HiltModules.BindsModule.class,
          RemoteHostListViewModel_HiltModules.BindsModule.class,
          RemoteSessionViewModel_HiltModules.BindsModule.class,
          RemoteSettingsViewModel_HiltModules.BindsModule.class,
          RingViewModel_HiltModules.BindsModule.class,
          SecurityEventViewModel_HiltModules.BindsModule.class,
          SetPasswordViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          ShareDeliveryViewModel_HiltModules.BindsModule.class,
          ShareToAgentViewModel_HiltModules.BindsModule.class,
          SkillsViewModel_HiltModules.BindsModule.class,
          SlashCommandViewModel_HiltModules.BindsModule.class,
          StorageViewModel_HiltModules.BindsModule.class,
          SubscriptionLifecycleViewModel_HiltModules.BindsModule.class,
          TerminalDependencies_HiltModules.BindsModule.class,
          TwoFactorSetupViewModel_HiltModules.BindsModule.class,
          TwoFactorStatusViewModel_HiltModules.BindsModule.class,
          TwoFactorStepUpViewModel_HiltModules.BindsModule.class,
          VoiceHistoryViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // HiltViewModelFactory obtains this builder through the ActivityC and ActivityRetainedC entry
    // points each time it creates a view model, so two view models never share a ViewModelC.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Activity-lifetime component built from ActivityRetainedC. Implementing
   * MainActivity_GeneratedInjector and ShareToAgentActivity_GeneratedInjector attaches their
   * members-injection methods to this component. FragmentCBuilderModule and ViewCBuilderModule
   * make FragmentC and ViewC its children, and the two builder entry points let
   * FragmentComponentManager and ViewComponentManager retrieve those builders. ActivityEntryPoint
   * and the ActivityCreatorEntryPoint supply the default view model factory and what
   * HiltViewModelFactory needs to build view models for the activity.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ShareToAgentActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Reached by ActivityComponentManager through the ActivityComponentBuilderEntryPoint that
    // ActivityRetainedC implements.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          AgentCloudSkillsViewModel_HiltModules.KeyModule.class,
          AgentComposeVoiceViewModel_HiltModules.KeyModule.class,
          AgentPresenceViewModel_HiltModules.KeyModule.class,
          AntigravityViewModel_HiltModules.KeyModule.class,
          AppRatingPromptViewModel_HiltModules.KeyModule.class,
          CCCloudSkillsViewModel_HiltModules.KeyModule.class,
          CCSessionViewModel_HiltModules.KeyModule.class,
          CcConnectionViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          ClaudeCodeViewModel_HiltModules.KeyModule.class,
          CodexCloudSkillsViewModel_HiltModules.KeyModule.class,
          CodexConnectionViewModel_HiltModules.KeyModule.class,
          CodexFilePreviewViewModel_HiltModules.KeyModule.class,
          CodexSessionViewModel_HiltModules.KeyModule.class,
          ComputerFocusHintViewModel_HiltModules.KeyModule.class,
          ComputerViewModel_HiltModules.KeyModule.class,
          ConnectionGuideViewModel_HiltModules.KeyModule.class,
          ConnectionSetupViewModel_HiltModules.KeyModule.class,
          ConsoleInboxViewModel_HiltModules.KeyModule.class,
          CronViewModel_HiltModules.KeyModule.class,
          CursorConnectionViewModel_HiltModules.KeyModule.class,
          DebugLogViewModel_HiltModules.KeyModule.class,
          DictionarySectionViewModel_HiltModules.KeyModule.class,
          DshViewModel_HiltModules.KeyModule.class,
          E2ERecoveryViewModel_HiltModules.KeyModule.class,
          E2ESafetyNumberViewModel_HiltModules.KeyModule.class,
          E2ESupportAccessViewModel_HiltModules.KeyModule.class,
          EngineUsageViewModel_HiltModules.KeyModule.class,
          GrokChatViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          KimiViewModel_HiltModules.KeyModule.class,
          MembershipArrivalViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          NotificationsSectionViewModel_HiltModules.KeyModule.class,
          OnboardingPostLoginViewModel_HiltModules.KeyModule.class,
          OpenClawManagementViewModel_HiltModules.KeyModule.class,
          OpenCodeViewModel_HiltModules.KeyModule.class,
          PiViewModel_HiltModules.KeyModule.class,
          ProblemFeedbackViewModel_HiltModules.KeyModule.class,
          PushNavigationViewModel_HiltModules.KeyModule.class,
          RemoteHostListViewModel_HiltModules.KeyModule.class,
          RemoteSessionViewModel_HiltModules.KeyModule.class,
          RemoteSettingsViewModel_HiltModules.KeyModule.class,
          RingViewModel_HiltModules.KeyModule.class,
          SecurityEventViewModel_HiltModules.KeyModule.class,
          SetPasswordViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          ShareDeliveryViewModel_HiltModules.KeyModule.class,
          ShareToAgentViewModel_HiltModules.KeyModule.class,
          SkillsViewModel_HiltModules.KeyModule.class,
          SlashCommandViewModel_HiltModules.KeyModule.class,
          StorageViewModel_HiltModules.KeyModule.class,
          SubscriptionLifecycleViewModel_HiltModules.KeyModule.class,
          TerminalDependencies_HiltModules.KeyModule.class,
          TwoFactorSetupViewModel_HiltModules.KeyModule.class,
          TwoFactorStatusViewModel_HiltModules.KeyModule.class,
          TwoFactorStepUpViewModel_HiltModules.KeyModule.class,
          VoiceHistoryViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound by ActivityRetainedCBuilderModule on SingletonC; Hilt's retained-component manager
    // reaches it through a SingletonC entry point.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Service-lifetime child of SingletonC; it installs no modules, so the service behind
   * PushNotificationService_GeneratedInjector can inject only singleton-level bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements PushNotificationService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * ServiceComponentManager obtains this builder through ServiceComponentBuilderEntryPoint,
     * which SingletonC implements.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component with no parent. ApplicationContextModule supplies the application Context and
   * AppModule the app's own bindings. Both the jakarta and javax Singleton annotations are
   * present, so bindings scoped with either one are accepted and shared for the life of the
   * component. ChatMediaAccessEntryPoint and HiltWrapper_BleManagerEntryPoint let code that is not
   * itself injected pull bindings straight from here, and the remaining entry points give Hilt's
   * managers the builders for ActivityRetainedC and ServiceC.
   */
  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements QuanemexApplication_GeneratedInjector,
      ChatMediaAccessEntryPoint,
      HiltWrapper_BleManagerEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Naming a class in subcomponents makes it a child of whichever component installs the module,
   * here FragmentC; without that install the child's Builder has no binding and Dagger rejects the
   * graph as incomplete.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC, which makes FragmentC its child.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed by ActivityC alongside FragmentCBuilderModule, so views and fragments are sibling
   * children of an activity.
   */
  @Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC rather than ActivityC, which keeps activity bindings out of
   * view models.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed by ActivityRetainedC, so every activity component built through it sees that
   * retained parent's scoped bindings.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed by SingletonC, the only component here that can create ActivityRetainedC.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed by SingletonC, so ServiceC's parent is the root.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
