/*
 * Declares the Hilt component tree. SingletonC is the root, and each builder module installed in a
 * component registers one child: SingletonC to ActivityRetainedC and ServiceC, ActivityRetainedC
 * to ActivityC and ViewModelC, ActivityC to FragmentC and ViewC, and FragmentC to
 * ViewWithFragmentC. Each builder module also binds the concrete Builder to Hilt's general builder
 * type, which the parent returns through a builder entry point. Screens are injected by the
 * component that lists their injector interface. View-model keys sit in ActivityRetainedC and
 * view-model bindings sit in ViewModelC.
 */
package pt.xd.kitchendisplay.utils;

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

import javax.inject.Singleton;

import pt.xd.kitchendisplay.di.AppModule;
import pt.xd.kitchendisplay.di.DemoTeardownEntryPoint;
import pt.xd.kitchendisplay.di.DispatchersModule;
import pt.xd.kitchendisplay.di.RepositoryModule;
import pt.xd.kitchendisplay.presentation.ui.filters.AdvancedFilterDialog_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.filters.ComposeAdvancedFilterActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.filters.FilterZonesDialogFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.main.StartActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeOrderDialog_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.ComposeStepRowViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.ui.orders.SelectionDrivenViewFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.StepBasedViewFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.client.ClientModeNormalViewFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.orders.client.ClientModeStepsViewFragment_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.settings.ColorArticlesByTimeActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.settings.ComposeApplicationSettingsActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.settings.RefreshTimeConfigActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.support.SupportShareActivity_GeneratedInjector;
import pt.xd.kitchendisplay.presentation.ui.support.SupportShareViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.utils.DirectAnulationBadgeEntryPoint;
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint;
import pt.xd.kitchendisplay.presentation.utils.TransferConfirmationEntryPoint;
import pt.xd.kitchendisplay.presentation.viewmodel.ApplicationSettingsViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.viewmodel.ColorArticlesByTimeViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.viewmodel.FilterViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.viewmodel.RefreshTimeConfigViewModel_HiltModules;
import pt.xd.kitchendisplay.presentation.viewmodel.StartViewModel_HiltModules;
import pt.xd.xdmapi.di.module.StorageModule;

/**
 * Only holds the nested component and module types; the private constructor keeps it from being
 * instantiated.
 */
public final class Application_HiltComponents {
  private Application_HiltComponents() {
  }

  /**
   * A component that installs this module gets ViewModelC as a child; here only ActivityRetainedC
   * lists it, so each view-model component is built from an activity-retained one.
   */
  @Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed only in SingletonC, so ActivityRetainedC sits directly under the application-wide
   * component.
   */
  @Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Exposed as ActivityRetainedComponentBuilder, which SingletonC returns through the
     * activity-retained builder entry point it implements.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Holds binding modules for seven app view models plus the factory's view-model module; each
   * BindsModule here pairs with a KeyModule of the same view model in ActivityRetainedC. As a
   * child of ActivityRetainedC, this component also sees that component's bindings and
   * SingletonC's.
   */
  @Subcomponent(
      modules = {
          ApplicationSettingsViewModel_HiltModules.BindsModule.class,
          ColorArticlesByTimeViewModel_HiltModules.BindsModule.class,
          ComposeStepRowViewModel_HiltModules.BindsModule.class,
          FilterViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          RefreshTimeConfigViewModel_HiltModules.BindsModule.class,
          StartViewModel_HiltModules.BindsModule.class,
          SupportShareViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // The empty Builder inherits all its methods from ViewModelComponentBuilder;
    // @Subcomponent.Builder lets Dagger implement it.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Registers ServiceC as a child of whichever component installs it; here that is SingletonC, so
   * services see only application-wide bindings.
   */
  @Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Exposed as ServiceComponentBuilder, which SingletonC hands out through
     * ServiceComponentBuilderEntryPoint.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * No modules and no injector interfaces of its own, so a service component offers only what it
   * inherits from SingletonC.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Installed in ActivityRetainedC, so each activity component is built from a retained component
   * and can use that component's bindings.
   */
  @Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Aliased to ActivityComponentBuilder, which ActivityRetainedC returns through
     * ActivityComponentBuilderEntryPoint.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installs the builders for ActivityC and ViewModelC, the lifecycle and SavedStateHandle
   * modules, and one KeyModule per app view model. Binding the key set at this level makes it
   * visible to ActivityC and FragmentC, while the view-model bindings live only in ViewModelC.
   */
  @Subcomponent(
      modules = {
          ApplicationSettingsViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          ColorArticlesByTimeViewModel_HiltModules.KeyModule.class,
          ComposeStepRowViewModel_HiltModules.KeyModule.class,
          FilterViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          RefreshTimeConfigViewModel_HiltModules.KeyModule.class,
          StartViewModel_HiltModules.KeyModule.class,
          SupportShareViewModel_HiltModules.KeyModule.class
      }
  )
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Built from FragmentC through ViewWithFragmentCBuilderModule; it has no modules or injector
   * interfaces, so every binding it offers comes from the fragment, activity, retained and
   * singleton levels above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installs the builders for its two children, FragmentC and ViewC, plus Hilt's activity modules.
   * The default view-model factory module and the entry points below give an injected activity its
   * ViewModelProvider factory. The seven injector interfaces name the screens injected at this
   * level: six activities and ComposeOrderDialog.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent,
      ComposeAdvancedFilterActivity_GeneratedInjector,
      StartActivity_GeneratedInjector,
      ComposeOrderDialog_GeneratedInjector,
      ColorArticlesByTimeActivity_GeneratedInjector,
      ComposeApplicationSettingsActivity_GeneratedInjector,
      RefreshTimeConfigActivity_GeneratedInjector,
      SupportShareActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Installed only in ActivityC, so each fragment component is a child of an activity component
   * and sees that activity's bindings.
   */
  @Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Aliased to FragmentComponentBuilder, which ActivityC returns through
     * FragmentComponentBuilderEntryPoint.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC rather than ActivityC, which ties each ViewWithFragmentC to a fragment.
   */
  @Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Aliased to ViewWithFragmentComponentBuilder, which FragmentC returns through
     * ViewWithFragmentComponentBuilderEntryPoint.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, so a plain ViewC hangs off an activity, not a fragment.
   */
  @Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Aliased to ViewComponentBuilder, which ActivityC returns through
     * ViewComponentBuilderEntryPoint.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Child of ActivityC that carries the injector interfaces for seven dialogs and fragments.
   * FragmentEntryPoint supplies their view-model factory, which can draw on activity-level and
   * retained-level bindings such as the view-model key set.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent,
      AdvancedFilterDialog_GeneratedInjector,
      FilterZonesDialogFragment_GeneratedInjector,
      ComposeStepRowViewFragment_GeneratedInjector,
      SelectionDrivenViewFragment_GeneratedInjector,
      StepBasedViewFragment_GeneratedInjector,
      ClientModeNormalViewFragment_GeneratedInjector,
      ClientModeStepsViewFragment_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Leaf component with no modules and no children; it only inherits ActivityC's bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  @Component(
      modules = {
          AppModule.class,
          pt.xd.xdmapi.di.module.AppModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          DispatchersModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          RepositoryModule.class,
          StorageModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent,
      GeneratedComponent,
      DemoTeardownEntryPoint,
      DirectAnulationBadgeEntryPoint,
      OrdersRepositoryEntryPoint,
      TransferConfirmationEntryPoint, Application_GeneratedInjector {
  }
}
