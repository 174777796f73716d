/*
 * A Dagger module that binds the single IxbelixApplication passed to its constructor as a
 * singleton, and declares which classes the graph may inject. complete = false lets its bindings
 * rely on ones this module does not supply. library = true allows bindings that no listed class
 * uses.
 */
package uk.co.ixbelix.modules;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.activities.DashboardActivity;
import uk.co.ixbelix.activities.ListActivity;
import uk.co.ixbelix.activities.PreviewActivity;
import uk.co.ixbelix.activities.SplashActivity;
import uk.co.ixbelix.activities.UploadActivity;
import uk.co.ixbelix.activities.settings.RestoreFactoryBootAnimationActivity;

/**
 * Provides the application, and lists every class that Injector.inject or objectGraph.get receives.
 */
@Module(
    injects = {
        IxbelixApplication.class,
        SplashActivity.class,
        DashboardActivity.class,
        ListActivity.class,
        PreviewActivity.class,
        UploadActivity.class,
        RestoreFactoryBootAnimationActivity.class
    },
    complete = false,
    library = true
)
public class ApplicationModule
{
  // Every injection of IxbelixApplication receives this same object.
  private final IxbelixApplication _application;

  public ApplicationModule(IxbelixApplication application)
  {
    _application = application;
  }

  @Provides
  @Singleton
  IxbelixApplication provideApplication()
  {
    return _application;
  }
}
