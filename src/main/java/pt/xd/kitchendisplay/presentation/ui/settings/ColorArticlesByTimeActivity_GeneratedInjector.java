/*
 * Declares one method that injects dependencies into a ColorArticlesByTimeActivity instance.
 */
package pt.xd.kitchendisplay.presentation.ui.settings;

public interface ColorArticlesByTimeActivity_GeneratedInjector {
  void injectColorArticlesByTimeActivity(ColorArticlesByTimeActivity colorArticlesByTimeActivity);
}
