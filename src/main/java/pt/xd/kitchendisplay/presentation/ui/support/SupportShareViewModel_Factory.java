/*
 * Builds SupportShareViewModel instances for Dagger from two providers, one for an
 * ITextFileController and one for an Android Context. The constructor and create only store the
 * providers, and nothing is resolved until get. Each get asks both providers for a value, text
 * file controller first, and passes them to newInstance. That means every call yields a new
 * SupportShareViewModel. newInstance calls the view model constructor directly, so it can build
 * one without any providers.
 */
package pt.xd.kitchendisplay.presentation.ui.support;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import pt.xd.xdmapi.file.storage.text.ITextFileController;

public final class SupportShareViewModel_Factory implements Factory<SupportShareViewModel> {
  private final Provider<ITextFileController> textFileControllerProvider;

  private final Provider<Context> contextProvider;

  public SupportShareViewModel_Factory(
      Provider<ITextFileController> textFileControllerProvider,
      Provider<Context> contextProvider) {
    this.textFileControllerProvider = textFileControllerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SupportShareViewModel get() {
    return newInstance(textFileControllerProvider.get(), contextProvider.get());
  }

  public static SupportShareViewModel_Factory create(
      Provider<ITextFileController> textFileControllerProvider,
      Provider<Context> contextProvider) {
    return new SupportShareViewModel_Factory(textFileControllerProvider, contextProvider);
  }

  public static SupportShareViewModel newInstance(ITextFileController textFileController,
      Context context) {
    return new SupportShareViewModel(textFileController, context);
  }
}
