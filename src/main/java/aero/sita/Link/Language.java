package aero.sita.Link;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * <p>Description: The Language class holds the texts of the language files that have been loaded,
 * looked up by their keys. A language file is a properties file named NAME_LANGUAGE.properties
 * (Transport_en.properties, say), read from the given path, else from the classpath.</p>
 */

public class Language {

  private static final String DEFAULT_LANGUAGE = "en";

  private static final Properties texts = new Properties();

  /**
   * @return the language of this program, the default locale's ("en", say)
   */
  public static String getLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Loads a language file.
   *
   * @param language the language, "en" say; English when the file has no version in it
   * @param name the name of the file, "Transport" say
   * @param path the folder to look in before the classpath
   * @param replace whether its texts replace those already loaded under the same keys
   * @throws Exception when the file is in neither place, or can't be read
   */
  public static void loadFile(String language, String name, String path, boolean replace) throws Exception {
    InputStream in = open(name + "_" + language + ".properties", path);
    if (in == null) {
      in = open(name + "_" + DEFAULT_LANGUAGE + ".properties", path);
    }
    if (in == null) {
      throw new FileNotFoundException("Language file " + name + " for " + language + " not found in " + path
          + " or on the classpath");
    }
    Properties file = new Properties();
    try {
      file.load(in);
    }
    finally {
      in.close();
    }
    synchronized (texts) {
      for (String key : file.stringPropertyNames()) {
        if (replace || !texts.containsKey(key)) {
          texts.setProperty(key, file.getProperty(key));
        }
      }
    }
  }

  private static InputStream open(String fileName, String path) throws Exception {
    File file = new File(path, fileName);
    if (file.isFile()) {
      return new FileInputStream(file);
    }
    return Language.class.getResourceAsStream("/" + fileName);
  }

  /**
   * @return the text for the key, or the key itself when no language file loaded has it
   */
  public static String lookup(String key) {
    return texts.getProperty(key, key);
  }
}
