/*
 * Declares the application's Dagger component tree as nested abstract classes. SingletonC is the
 * root, with ActivityRetainedC and ServiceC below it. ActivityC and ViewModelC sit below
 * ActivityRetainedC, FragmentC and ViewC below ActivityC, and ViewWithFragmentC below FragmentC.
 * Each parent reaches its children through a builder module in its own modules array, and that
 * module's subcomponents attribute names the child. The *_GeneratedInjector interfaces that each
 * component implements add injection methods for the matching classes, such as
 * injectMainApplication on SingletonC. Dagger reads these annotations and supplies the concrete
 * component implementations.
 */
package gov.va.vamf.vavideoconnect;

import com.dorsazo.library.di.AppModule;
import com.dorsazo.library.di.AppModuleComponent;
import com.dorsazo.library.di.DeviceModule;
import com.dorsazo.library.di.EkoSdkComponent;

import dagger.Binds;
import dagger.Component;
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
import dagger.hilt.android.scopes.ActivityRetainedScoped;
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
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import gov.va.vamf.vavideoconnect.hilt.AppActivityModule;
import gov.va.vamf.vavideoconnect.hilt.BuildConfigModule;
import gov.va.vamf.vavideoconnect.hilt.ConfigServiceModule;
import gov.va.vamf.vavideoconnect.services.videoconference.CallService_GeneratedInjector;
import gov.va.vamf.vavideoconnect.services.videoconference.ParticipantsAdapter;
import gov.va.vamf.vavideoconnect.ui.MainActivity_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivityViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothActivity_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.bluetoothconnect.BluetoothList_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.directchat.DirectChatViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.e911.E911FormDialogFragment_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.e911.E911FormViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.e911.E911ResultDialogFragment_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.e911.E911SaveAddressDialogFragment_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantDialog_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.inviteparticipant.InviteParticipantViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.launch.LaunchActivityViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.launch.LaunchScreen_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.launch.VVCBaseActivity_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.setup.PatientEntryViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.vastaff.ClearVMRHistoryFragment_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginFragment_GeneratedInjector;
import gov.va.vamf.vavideoconnect.ui.vastaff.StaffLoginViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.versionawareness.VersionAwarenessViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivityViewModel_HiltModules;
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity_GeneratedInjector;

import jakarta.inject.Singleton;

/**
 * Lists the Hilt component hierarchy of the application and the modules that bind each
 * component's builder.
 */
public final class MainApplication_HiltComponents {
  /**
   * The private constructor blocks instantiation, because the class only groups the nested
   * component and module types, which Dagger reaches through their annotations. The second
   * AppModule in SingletonC is written with its full package name because the simple name already
   * refers to the imported library AppModule.
   */
  private MainApplication_HiltComponents() {}

  /**
   * A component whose lifetime is the life of the application.
   */
  @Component(
      modules = {
          AppModule.class,
          gov.va.vamf.vavideoconnect.hilt.AppModule.class,
          AppModuleComponent.class,
          ApplicationContextModule.class,
          BuildConfigModule.class,
          ConfigServiceModule.class,
          DeviceModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements EkoSdkComponent,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      MainApplication_GeneratedInjector,
      ParticipantsAdapter.MyEntryPoint {
  }

  /**
   * A component whose lifetime is the life of the service.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent,
      CallService_GeneratedInjector {
    /**
     * A builder of {@link ServiceC }.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the activity retained scoped things (e.g. view
   * models).
   */
  @Subcomponent(
      modules = {
          BluetoothActivityViewModel_HiltModules.KeyModule.class,
          ConferenceActivityViewModel_HiltModules.KeyModule.class,
          DirectChatViewModel_HiltModules.KeyModule.class,
          E911FormViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          InviteParticipantViewModel_HiltModules.KeyModule.class,
          LaunchActivityViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          PatientEntryViewModel_HiltModules.KeyModule.class,
          StaffLoginViewModel_HiltModules.KeyModule.class,
          VersionAwarenessViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    /**
     * A builder of {@link ActivityRetainedC }.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of a view model.
   */
  @Subcomponent(
      modules = {
          BluetoothActivityViewModel_HiltModules.BindsModule.class,
          ConferenceActivityViewModel_HiltModules.BindsModule.class,
          DirectChatViewModel_HiltModules.BindsModule.class,
          E911FormViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          InviteParticipantViewModel_HiltModules.BindsModule.class,
          LaunchActivityViewModel_HiltModules.BindsModule.class,
          PatientEntryViewModel_HiltModules.BindsModule.class,
          StaffLoginViewModel_HiltModules.BindsModule.class,
          VersionAwarenessViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    /**
     * A builder of {@link ViewModelC }.
     */
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the activity.
   */
  @Subcomponent(
      modules = {
          AppActivityModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent,
      MainActivity_GeneratedInjector,
      BluetoothActivity_GeneratedInjector,
      LaunchScreen_GeneratedInjector,
      VVCBaseActivity_GeneratedInjector,
      ConferenceActivity_GeneratedInjector {
    /**
     * A builder of {@link ActivityC }.
     */
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the view.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    /**
     * A builder of {@link ViewC }.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the fragment.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent,
      BluetoothList_GeneratedInjector,
      E911FormDialogFragment_GeneratedInjector,
      E911ResultDialogFragment_GeneratedInjector,
      E911SaveAddressDialogFragment_GeneratedInjector,
      InviteParticipantDialog_GeneratedInjector,
      ClearVMRHistoryFragment_GeneratedInjector,
      StaffLoginFragment_GeneratedInjector {
    /**
     * A builder of {@link FragmentC }.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A component whose lifetime is the life of the fragment's view and the fragment itself.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * A builder of {@link ViewWithFragmentC }.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * A module to bind {@link ViewWithFragmentComponentBuilder} to {@link ViewWithFragmentC }.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * A module to bind {@link FragmentComponentBuilder} to {@link FragmentC }.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * ActivityC installs this module, which makes FragmentC a child of ActivityC. Fragment-level
     * injection can therefore draw on bindings from ActivityC, ActivityRetainedC and SingletonC.
     * Removing the module from ActivityC's list would leave FragmentC unattached and
     * FragmentComponentBuilder unresolvable.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * A module to bind {@link ViewComponentBuilder} to {@link ViewC }.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * ActivityC also installs this module, so ViewC is a second child of ActivityC next to
     * FragmentC. ViewC can use activity bindings and those above them, but it cannot see FragmentC
     * bindings, which are visible only to ViewWithFragmentC.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * A module to bind {@link ViewModelComponentBuilder} to {@link ViewModelC }.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * ActivityRetainedC installs this module, so ViewModelC is a child of ActivityRetainedC, not
     * of ActivityC, and ActivityC bindings are not visible to it. The view models' BindsModule
     * classes are installed in ViewModelC, while their KeyModule counterparts sit in
     * ActivityRetainedC.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * A module to bind {@link ActivityComponentBuilder} to {@link ActivityC }.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * A module to bind {@link ActivityRetainedComponentBuilder} to {@link ActivityRetainedC }.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * SingletonC installs this module, which places ActivityRetainedC directly under the root.
     * Bindings scoped with Singleton are cached once in SingletonC and shared by every
     * ActivityRetainedC and everything beneath it.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * A module to bind {@link ServiceComponentBuilder} to {@link ServiceC }.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * SingletonC also installs this module, so ServiceC hangs from the root next to
     * ActivityRetainedC. It can see singleton bindings but none of the activity, view model or
     * fragment ones. Its only injector interface is CallService_GeneratedInjector.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
