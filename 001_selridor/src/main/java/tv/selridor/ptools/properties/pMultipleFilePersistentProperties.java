/*
 * Spreads one logical property set over a main file and numbered sibling files, each meant to hold
 * at most a set number of properties. The constructor opens the main file and reads the stored
 * file count from it. It then opens the siblings found on disk and moves overflow entries out of
 * any file over the limit. Reads, removals and updates scan the files in list order and act on the
 * first file that has the name. New names go to the first file with room, or to a newly opened
 * sibling whose count is written back into the main file.
 */
package tv.selridor.ptools.properties;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMultipleFilePersistentProperties {
   /**
    * Used whenever the constructor receives a limit below 1, so zero or a negative value never
    * becomes the cap.
    */
   public static final int DEFAULT_MAX_PROP_COUNT = 10_000;

   /**
    * Index 0 is the main file, and sibling names and the stored count are derived from it;
    * siblings follow in the order they were opened.
    */
   private final ArrayList<pFilePersistentProperties> m_props = new ArrayList<>();
   private int m_max_prop_count = DEFAULT_MAX_PROP_COUNT;

   /**
    * Kept in the main file and skipped when resplitFiles counts a file's entries.
    */
   private static final String PNAME_FILE_COUNT = "$$.pMultipleFilePersistentProperties.file.count";

   public pMultipleFilePersistentProperties(final File p_file, final int p_max_prop_count) {
      if (p_max_prop_count < 1) {
         m_max_prop_count = DEFAULT_MAX_PROP_COUNT;
      } else {
         m_max_prop_count = p_max_prop_count;
      }

      m_props.add(pFilePersistentProperties.open(p_file));

      // A missing count is read as "1", which means the main file alone and leaves the loop below
      // with only "-1" to probe.
      final String s_file_count = m_props.get(0).getProperty(PNAME_FILE_COUNT, "1");
      final int i_file_count = pIntegerUtil.parseInt(s_file_count, 0, s_file_count.length(), 10, 1);

      // Probes from the highest number down; once one sibling exists, it and every lower number
      // down to 1 are opened without further checks. For a stored count of 3, "-3" is tried first,
      // then "-2", and if that exists "-2" and "-1" are added in that order.
      for (int i = i_file_count; i > 0; i--) {
         File i_file = new File(getFilename(i));

         if (i_file.exists()) {
            m_props.add(pFilePersistentProperties.open(i_file));

            for (i--; i > 0; i--) {
               i_file = new File(getFilename(i));
               m_props.add(pFilePersistentProperties.open(i_file));
            }

            break;
         }
      }

      // Runs after all files are loaded, so entries past a lowered limit can move into files
      // already open or into new ones.
      resplitFiles();
   }

   /**
    * Builds a sibling path with pFilenameUtil.getPath from the main file, the separator "-" and
    * the decimal text of i.
    */
   private String getFilename(final int i) {
      return pFilenameUtil.getPath(m_props.get(0).getFile(), "-", pString.toString(i)).toString();
   }

   /**
    * Moves entries out of any file holding more than m_max_prop_count properties, keeping the
    * first m_max_prop_count keys in keySet order. With a limit of 2 and a file of 5 ordinary keys,
    * the third to fifth keys are moved.
    */
   private void resplitFiles() {
      ArrayList<pFilePersistentProperties> i_redo = null;

      final int len = m_props.size();
      for (int i = 0; i < len; i++) {
         final pFilePersistentProperties i_props = m_props.get(i);

         // Overfull files are gathered first, so files opened by newProperty during the move are
         // not scanned in this pass.
         if (i_props.size() > m_max_prop_count) {
            if (i_redo == null) {
               i_redo = new ArrayList<>();
            }

            i_redo.add(i_props);
         }
      }

      if (i_redo != null) {
         final ArrayList<String> i_toremove = new ArrayList<>();

         final int len1 = i_redo.size();
         for (int i = 0; i < len1; i++) {
            final pFilePersistentProperties i_props = i_redo.get(i);
            int n = 0;
            i_toremove.clear();

            for (final Object i_key : i_props.keySet()) {
               switch (i_key.toString()) {
                  case PNAME_FILE_COUNT:
                     continue;
               }

               n++;

               if (n > m_max_prop_count) {
                  final Object i_value = i_props.getProperty(i_key.toString());

                  if (i_value != null) {
                     i_toremove.add(i_key.toString());
                  }
               }
            }

            // Autosave is turned off on the source while entries are copied out and removed.
            i_props.setProperty("autosave", "false", null);

            final int rlen = i_toremove.size();
            for (int j = 0; j < rlen; j++) {
               // Copying happens before any removal, so each value is still readable here. The
               // false keeps autosave off on any sibling created for the overflow.
               newProperty(i_toremove.get(j), i_props.getProperty(i_toremove.get(j)), false, null);
            }

            final int rlen1 = i_toremove.size();
            for (int j = 0; j < rlen1; j++) {
               i_props.remove(i_toremove.get(j));
            }
         }

         // Autosave goes back on for every file, including siblings that newProperty just created
         // with autosave off.
         final int len2 = m_props.size();
         for (int i = 0; i < len2; i++) {
            final pFilePersistentProperties i_props = m_props.get(i);
            i_props.setProperty("autosave", "true", null);
         }
      }
   }

   /**
    * Sums the raw file sizes, so bookkeeping entries such as the file count are included.
    */
   public synchronized int size() {
      int r = 0;

      final int len = m_props.size();
      for (int i = 0; i < len; i++) {
         r += m_props.get(i).size();
      }

      return r;
   }

   /**
    * Walks each file's keys in list order and skips files with no keys. When exhausted,
    * nextElement returns null instead of throwing.
    */
   public Enumeration<Object> keys() {
      return new Enumeration<Object>() {
         private int m_file_index = -1;
         private Enumeration<Object> m_current;

         @Override
         public boolean hasMoreElements() {
            if (m_file_index >= m_props.size()) {
               return false;
            } else if (m_current == null || !m_current.hasMoreElements()) {
               // Advances m_file_index and m_current, so a following nextElement takes its last branch and
               // returns the key found here.
               int i = m_file_index + 1;
               final int len = m_props.size();

               // Skip files without any property
               while (i < len) {
                  final pFilePersistentProperties i_props = m_props.get(i);
                  m_current = i_props.keys();
                  m_file_index = i;

                  if (m_current.hasMoreElements()) {
                     return true;
                  }

                  i++;
               }

               return false;
            } else {
               return true;
            }
         }

         @Override
         public Object nextElement() {
            if (m_file_index >= m_props.size()) {
               return null;
            } else if (m_current == null || !m_current.hasMoreElements()) {
               int i = m_file_index + 1;
               final int len = m_props.size();

               while (i < len) {
                  final pFilePersistentProperties i_props = m_props.get(i);
                  m_current = i_props.keys();
                  m_file_index = i;

                  if (m_current.hasMoreElements()) {
                     return m_current.nextElement();
                  }

                  i++;
               }

               return null;
            } else {
               return m_current.nextElement();
            }
         }
      };
   }

   /**
    * The first file with a non-null value wins, so a name in more than one file resolves to the
    * earliest copy.
    */
   public synchronized String getProperty(final CharSequence p_name, final String p_default) {
      final int len = m_props.size();
      for (int i = 0; i < len; i++) {
         final String i_result = m_props.get(i).getProperty(p_name, null);

         if (i_result != null) {
            return i_result;
         }
      }

      return p_default;
   }

   /**
    * Stops at the first file whose removal returns a value, so copies in later files remain.
    */
   public synchronized String remove(final String p_name) {
      final int len = m_props.size();
      for (int i = 0; i < len; i++) {
         final Object i_result = m_props.get(i).remove(p_name);

         if (i_result != null) {
            return i_result.toString();
         }
      }

      return null;
   }

   public String setProperty(final pBooleanProperty p_name, final boolean p_value) {
      return setProperty(p_name.getName(), p_value ? "true" : "false");
   }

   public String setProperty(final String p_name, final boolean p_value) {
      return setProperty(p_name, p_value ? "true" : "false");
   }

   /**
    * A null value means removal. "autosave" is sent to every file and returns null. A name already
    * present is updated in the file that holds it, and the old value's text is returned. Any other
    * name goes to newProperty, which returns null.
    */
   public synchronized String setProperty(final String p_name, final String p_value) {
      if (p_value == null) {
         return remove(p_name);
      } else {
         switch (p_name) {
            case "autosave":
               final int len = m_props.size();
               for (int i = 0; i < len; i++) {
                  final pFilePersistentProperties i_props = m_props.get(i);
                  i_props.setProperty(p_name, p_value, null);
               }

               return null;
         }

         final int len = m_props.size();
         for (int i = 0; i < len; i++) {
            final pFilePersistentProperties i_props = m_props.get(i);

            if (i_props.containsKey(p_name)) {
               return i_props.setProperty(p_name, p_value, null).toString();
            }
         }

         return newProperty(p_name, p_value, true, null);
      }
   }

   /**
    * Same routing as the two-argument form, with p_flags passed through to each file.
    */
   public synchronized Object setProperty(final String p_name, final String p_value, final Properties p_flags) {
      if (p_value == null) {
         return remove(p_name);
      } else {
         switch (p_name) {
            case "autosave":
               final int len = m_props.size();
               for (int i = 0; i < len; i++) {
                  final pFilePersistentProperties i_props = m_props.get(i);
                  i_props.setProperty(p_name, p_value, p_flags);
               }

               return null;
         }

         final int len = m_props.size();
         for (int i = 0; i < len; i++) {
            final pFilePersistentProperties i_props = m_props.get(i);

            if (i_props.containsKey(p_name)) {
               return i_props.setProperty(p_name, p_value, p_flags).toString();
            }
         }

         return newProperty(p_name, p_value, true, p_flags);
      }
   }

   /**
    * Fills the first file below the limit. For example, with a limit of 10,000 and the main file
    * at 10,000, the entry goes into the first sibling with room. If none has room, a sibling named
    * after the current list size is opened: with main plus two siblings, it is "-3", and the
    * stored count becomes 4.
    */
   private String newProperty(final String p_name, final String p_value, final boolean p_autosave_new, final Properties p_flags) {
      final int len = m_props.size();
      for (int i = 0; i < len; i++) {
         final pFilePersistentProperties i_props = m_props.get(i);
         if (i_props.size() < m_max_prop_count) {
            i_props.setProperty(p_name, p_value, p_flags);
            return null;
         }
      }

      final File i_file = new File(getFilename(m_props.size()));
      final pFilePersistentProperties i_props;
      m_props.add(i_props = pFilePersistentProperties.open(i_file));
      // The count lives in the main file, so this entry adds to the main file's own size.
      m_props.get(0).setProperty(PNAME_FILE_COUNT, pString.toString(m_props.size()));
      i_props.setProperty("autosave", p_autosave_new ? "true" : "false", null);
      i_props.setProperty(p_name, p_value, p_flags);

      return null;
   }

   /**
    * Factory that forwards to the constructor, where a limit below 1 falls back to
    * DEFAULT_MAX_PROP_COUNT.
    */
   public static pMultipleFilePersistentProperties open(final File p_file, final int p_max_size) {
      return new pMultipleFilePersistentProperties(p_file, p_max_size);
   }

}
