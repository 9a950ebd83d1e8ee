/*
 * Reads the "exclude_languages" string from the app configuration singleton and returns it
 * unchanged.
 */
package locale;

import config.AppConfig;

public class ExcludedLanguages
{
   static public String getExcludedLanguages( )
   {
      AppConfig appcfg = AppConfig.getInstance();
      return appcfg.getString("exclude_languages");
   }
}
