package tv.selridor.ptools.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pFlushableUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * Implements pProperties for outputting the properties into a predefined file. 
 * Static methods for caching the properties.
 * 
 */
public class pFilePersistentProperties extends pProperties
{
   private static final long serialVersionUID = 7665364523050092995L;
   
   public static final String TRACE_PREFIX = "FilePersistentProperties";
   
   /** Property for the automatic saving of the file content. */
   public static final pBooleanProperty PROP_AUTOSAVE = new pBooleanProperty ("autosave", true);
   
   /** Property for the marking of the file for saving. */
   public static final pBooleanProperty PROP_REQUIRESAVING = new pBooleanProperty ("persist.required", false);
   
   /** Property for the persistence of the file content. */
   public static final pBooleanProperty PROP_PERSIST = new pBooleanProperty ("persist", true);
   
   /** Properties for the {@link #setProperty(String, String, Properties)} and {@link #remove(String, Properties)} method, indicating not to save. */
   public static final Properties SETFLAGS_DONT_PERSIST = new Properties ();
   
   static {
      SETFLAGS_DONT_PERSIST.setProperty (PROP_PERSIST.getName (), "false");
   }
   
   private File m_pfile = new File (pConfigUtil.getConfFolder (), "pFramework.cfg");
   private File m_backup_file;
   private int m_data_flags = 0;
   private String[] m_dictionary;
   
   /**
    * This must stay declared before the FLAG_INDEX_ fields. Static initializers run in textual
    * order, so an initializer placed after them would reset the counter, and later reservations
    * would reuse bit indexes already taken.
    */
   private static int m_flags_index = 0;
   
   /** internal flag: already loaded from disk (avoid double reading) */
   private static final int FLAG_INDEX_LOADED = reserveInternalFlagIndex ();
   
   /** internal flag: the file does not exist */
   private static final int FLAG_INDEX_NOFILE = reserveInternalFlagIndex ();

   /** internal flag: loading lock */
   private static final int FLAG_INDEX_LOADING = reserveInternalFlagIndex ();

   /** instance flag: save and delete if empty */
   private static final int FLAG_INDEX_SAVE = reserveInternalFlagIndex ();

   /** instance flag: return all keys sorted from {@link #keys()} */
   private static final int FLAG_INDEX_RETURN_SORTED_KEYS = reserveInternalFlagIndex ();
   
   /** instance flag: read only - not saved when removed from the cache */
   private static final int FLAG_INDEX_READONLY = reserveInternalFlagIndex ();
   
   /** singleton cache of property files */
   private static final pObjectCache m_cache = new pObjectCache ("cache." + pFilePersistentProperties.class.getName (), "Default File Property Cache");
   
   /** private session flag: properties are not saved to disk. */
   private static boolean m_private_session = false;
   
   /** Internal flag: requires saving */
   private static final int FLAG_INDEX_REQUIRES_SAVING = reserveInternalFlagIndex ();
   
   static {
      // Registers this cache with the default cache under this class. Unlocked entries are
      // removed, which fires removed() below and saves every entry that is not read-only. That
      // makes close() by the last owner the point where a file is written.
      pObjectCache.getDefaultInstance ().put (pFilePersistentProperties.class, m_cache);
      m_cache.setRemoveObsoleteObjects (false);
      m_cache.setRemoveUnlockedObjects (true);
      // The shutdown hook's clear() relies on each entry being reported to removed(), so that
      // writable files are saved on exit.
      pObjectCache.PROP_CLEAR_NOTIFY_REMOVE_ALL_OBJECTS.setValue (m_cache.getReadWriteProperties (), null, "true");
      m_cache.addSimpleListListener (new pSimpleListListener ()
          {
            public void added (pSimpleList p_list, Object p_value)
            {            
            }
            
            public void closed (pSimpleList p_list)
            {            
            }
            
            public void removed (pSimpleList p_list, Object p_value)
            {
               if (p_value instanceof pFilePersistentProperties)
               {
                  if (!((pFilePersistentProperties) p_value).getInternalFlag (FLAG_INDEX_READONLY)) {
                     try {
                        ((pFilePersistentProperties) p_value).saveOptions ();
                     }
                     catch (Exception e) {
                        // The exception is caught here so that a failing save does not propagate
                        // out of the cache's removal.
                        e.printStackTrace();
                     }
                  }
               }
            }
            
            public void updated (pSimpleList p_list, Object p_value)
            {            
            }
            
            public void cleared (pSimpleList p_list)
            {
            }
          });
      
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         public void run()
         {
            m_cache.clear();
         }
      });
   }
   
   private pFilePersistentProperties (String p_filename)
   {
      setPersistFilename (p_filename);
   }
   
   private pFilePersistentProperties (File p_file)
   {
      setPersistFile (p_file);
   }

   //lazy load - that is why we overwrite all of the access methods
   
   @Override
   public int size ()
   {
      // Every read accessor loads the file on first use.
      loadOptions ();   
      return super.size ();
   }
  
   /**
    * The {@link #keys()} method normally returns the keys hash ordered (BEWARE: not alphapetically ordered).
    * @return Will the {@link #keys()} return alphapetically ordered keys?
    */
   public boolean keysAreSorted ()
   {
      return getInternalFlag (FLAG_INDEX_RETURN_SORTED_KEYS);      
   }
   
   /**
    * The {@link #keys()} method normally returns the keys hash ordered (BEWARE: not alphapetically ordered).
    * @param p_set Should the {@link #keys()} return alphapetically ordered keys?
    */
   public void sortKeys (boolean p_set)
   {
      setInternalFlag (FLAG_INDEX_RETURN_SORTED_KEYS, p_set);
   }
   
   @Override
   public String getProperty (String p_name)
   {
      // the PROP_AUTOSAVE property is not stored in persistent properties and the same for PROP_REQUIRESAVING
      if (p_name.equals (PROP_AUTOSAVE.getName ()))
         return Boolean.toString (getInternalFlag (FLAG_INDEX_SAVE));
      if (p_name.equals (PROP_REQUIRESAVING.getName ()))
         return Boolean.toString (getInternalFlag (FLAG_INDEX_REQUIRES_SAVING));
      
      loadOptions ();
      return super.getProperty (p_name);
   }

   @Override
   public String getProperty (String p_name, String p_default)
   {
      loadOptions ();
      return super.getProperty (p_name, p_default);
   }
   
   @Override
   public Object setProperty (String p_name, String p_value)
   {
      return setProperty (p_name, p_value, null);
   }
   
   /**
    * Sets one property.
    * @param p_name Name of property.
    * @param p_value Value of property.
    * @param p_flags Flags controlling the saving, see {@link #SETFLAGS_DONT_PERSIST}.
    */
   @Override
   public Object setProperty (String p_name, String p_value, Properties p_flags)
   {
      loadOptions ();
      Object i_result = null;
      
      // the PROP_AUTOSAVE property is not stored in persistent properties
      if (p_name.equals (PROP_AUTOSAVE.getName ()))
      {
         // Returns the previous autosave flag as a Boolean. The value is not stored among the
         // properties.
         i_result = getInternalFlag(FLAG_INDEX_SAVE);
         setInternalFlag(FLAG_INDEX_SAVE, Boolean.parseBoolean(p_value));
      }
      else
      {
         i_result = super.setProperty (p_name, p_value);
         
         // if this value wasn't there yet
         if (i_result == null)
         {
            setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
         }
         // if the value has changed
         else if (i_result!=null && i_result.toString ().equals (p_value) == false)
         {
            setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
         }
      }
      
      // save this file (unless property 'persist' is set to 'false')
      if (p_flags != null && !PROP_PERSIST.getBoolean (p_flags))
         return i_result;
      
      if (getInternalFlag (FLAG_INDEX_SAVE))
         save ();
      
      return i_result;
   }

   public Object remove (String p_name, Properties p_flags)
   {
      loadOptions ();
      Object i_result = super.remove (p_name);
      
      // if the value has changed
      if (i_result != null)
      {
         setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
      }

      // save this file (unless property 'persist' is set to 'false')
      if (p_flags != null && !PROP_PERSIST.getBoolean (p_flags))
         return i_result;
      
      if (getInternalFlag (FLAG_INDEX_SAVE))
         save ();
      
      return i_result;
   }
   
   /**
    * @return Do we need to save to file this options.
    */
   public boolean requiresSaving()
   {
      return getInternalFlag(FLAG_INDEX_REQUIRES_SAVING);
   }
   
   public File getPersistFile ()
   {
      return m_pfile;
   }
   
   /**
    * Use this method for setting a completely other file.
    * @param p_file File to connect with.
    */
   private void setPersistFile (File p_file)
   {
      m_pfile = p_file;
      setFile (getPersistFile ());
      // New instances start with autosave on.
      setInternalFlag (FLAG_INDEX_SAVE, true);
   }
   
   /**
    * Use this method for setting a completely other file.
    * @param p_file File to connect with.
    */
   private void setPersistFilename (String p_file)
   {
      setPersistFile (new File (pConfigUtil.getConfFolder (), p_file));
   }
   
   @Override
   public void clearCache ()
   {
      // Pending changes are saved before clearing. Resetting LOADED makes the next access read the
      // file again.
      if (getInternalFlag (FLAG_INDEX_SAVE))
         save ();
      super.clear ();
      setInternalFlag (FLAG_INDEX_LOADED, false);
   }
   
   /**
    * Sets the words that loaded names and values equal to share (see {@link pPropertiesUtil#load(java.util.Map, java.io.InputStream, String[])}).
    * @param p_dictionary The words, or null.
    */
   public void setDictionary (String[] p_dictionary)
   {
      m_dictionary = p_dictionary;
   }
   
   /**
    * Method saves this properties now in another file now.
    * @param p_file File to save these properties to.
    */
   public void setBackupFile (File p_file)
   {
      // A null value turns backup writing off.
      m_backup_file = p_file;
   }
     
   @Override
   public void clear ()
   {
      loadOptions ();   
      super.clear ();
      
      // if the value has changed
      setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, true);
      
      // clear() saves at once, whatever the autosave setting, which it keeps. An empty set deletes
      // the existing file.
      save ();
   }
   
   @Override
   public Object remove (Object key)
   {
      // A null key throws NullPointerException.
      return remove (key.toString (), null);
   }
   
   @Override
   public Enumeration<Object> keys ()
   {
      loadOptions ();   
      
      if (keysAreSorted () == false)
         return super.keys ();
      
      // Returns a sorted snapshot ordered by toString(). It does not reflect later changes.
      Vector<Object> i_keys = new Vector<Object> ();      
      for (Enumeration<Object> e = super.keys (); e.hasMoreElements (); )
         i_keys.add (e.nextElement ());
      
      Collections.sort (i_keys, new Comparator<Object> ()
      {
         public int compare (Object o1, Object o2)
         {
            return o1.toString ().compareTo (o2.toString ());
         }            
      });
      
      return i_keys.elements ();
   }
   
   @Override
   public Set<Object> keySet ()
   {
      loadOptions ();
      return super.keySet ();
   }
   
   /**
    * Saves these properties to it's internal file.
    */
   private void save ()
   {
      try {
         saveOptions ();
      }
      catch (Exception ex) {
         if (pStaticTraceImpl.isErrorEnabled ())
            pStaticTraceImpl.error (TRACE_PREFIX, "Failed saving file: ", getFile ().getAbsolutePath(), ex);
      }
   }
  
   /**
    * Saves these properties to it's internal file.
    * @return Information if saving was successful.
    * @throws Exception Throws exception if writting to file failed.
    */
   public boolean saveOptions () throws Exception
   {
      return saveOptions (false);
   }
    
   /**
    * Saves these properties to it's internal file.
    * @param p_throw_exceptions Throw exceptions?
    * @return Information if saving was successful.
    * @throws Exception Throws exception if writting to file failed, if p_throw_exceptions = true.
    */
   public boolean saveOptions (boolean p_throw_exceptions) throws Exception
   {
      // Returns false while loading, so a save triggered mid-load cannot write a partial file. It
      // also returns false during a private session or when nothing has changed since the last
      // successful save.
      if (getInternalFlag (FLAG_INDEX_LOADING))
         return false;
      
      if (m_private_session)
         return false;
      
      // w/o any kind or changes
      if (!requiresSaving())
         return false;
      
      loadOptions ();
      
      File i_file = getPersistFile ();
      String i_path = null;
      
      if (size () == 0)
      {
         // the file was never found/used
         if (getInternalFlag (FLAG_INDEX_NOFILE))
            return false;
         
         if (pStaticTraceImpl.isDebugEnabled ())
            pStaticTraceImpl.debug (TRACE_PREFIX, "Deleting empty config file (before saving): ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
         
         try {
            if (i_file.exists ())
               pFileUtil.delete (i_file, false, true);
         }
         catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled ())
               pStaticTraceImpl.error (TRACE_PREFIX, "Failed deleting file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path, ex);
            if (p_throw_exceptions)
               throw new IOException ("Failed deleting file: " + i_file.getAbsolutePath (), ex);
            return false;
         }
         
         // no properties to save, so the file is deleted - also we can now set this file as unchanged
         setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, false);
                  
         if (m_backup_file != null)
            saveOptions (this, m_backup_file);
         
         return true;
      }
      // The file is about to be written, so it no longer counts as absent.
      setInternalFlag (FLAG_INDEX_NOFILE, false);
      
      FileOutputStream fos = null;
      
      try {
         if (pStaticTraceImpl.isDebugEnabled ())
            pStaticTraceImpl.debug (TRACE_PREFIX, "Saving config file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
         pUnix.createFileFolder (i_file);
         fos = new FileOutputStream (i_file);
         store (fos, null);
         // The flag is cleared only after store() succeeds. A failed write stays pending and is
         // retried on the next save.
         setInternalFlag(FLAG_INDEX_REQUIRES_SAVING, false);
      }
      catch (Exception ex) {
         if (pStaticTraceImpl.isErrorEnabled ())
            pStaticTraceImpl.error (TRACE_PREFIX, "Failed saving config file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path, ex);
         // When p_throw_exceptions is false, a write error is only logged and the method still
         // returns true.
         if (p_throw_exceptions)
            throw ex;
      }
      finally {
         // Flush and close run even after a failure. Emptiness is checked again after writing.
         pFlushableUtil.flush (fos, i_file);
         pCloseableUtil.close (fos, i_file);
         if (size () == 0)
         {
            if (pStaticTraceImpl.isDebugEnabled ())
               pStaticTraceImpl.debug (TRACE_PREFIX, "Deleting empty config file (after saving): ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
            
            try {
               pFileUtil.delete (i_file, false, true);
            }
            catch (Throwable ex) {
               if (pStaticTraceImpl.isErrorEnabled ())
                  pStaticTraceImpl.error (TRACE_PREFIX, "Failed deleting file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path, ex);
            }
         }
      }
      
      // The backup receives the whole set on every path that reaches here, including a logged
      // failure of the main file.
      if (m_backup_file != null)
         saveOptions (this, m_backup_file);
      
      return true;
   }

   /**
    * Method adds all the values from the persisting file to this list of properties.
    */
   public synchronized void loadOptions ()
   {
      // This guard stops reentry while the file is being read. The size() call in loadFile's
      // finally block comes back through here and must return instead of recursing.
      if (getInternalFlag (FLAG_INDEX_LOADING))
         return;
      
      if (getInternalFlag (FLAG_INDEX_LOADED))
         return;
      
      loadFile ();
   }
   
   private void loadFile ()
   {
      FileInputStream fos = null;
      boolean i_error = false;
      File i_file = getPersistFile ();
      String i_path = null;
      
      try {
         setInternalFlag (FLAG_INDEX_LOADING, true);
         if (pStaticTraceImpl.isDebugEnabled ())
            pStaticTraceImpl.debug (TRACE_PREFIX, "Opening config file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
         pPropertiesUtil.load (this, fos = new FileInputStream (i_file), m_dictionary);
      }
      catch (FileNotFoundException ex) {
         if (pStaticTraceImpl.isDebugEnabled ())
            pStaticTraceImpl.debug (TRACE_PREFIX, "No config file found, using default values: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
         setInternalFlag (FLAG_INDEX_NOFILE, true);
         i_error = true;
      }
      catch (Exception ex) {
         if (pStaticTraceImpl.isErrorEnabled ())
            pStaticTraceImpl.error (TRACE_PREFIX, "Failed loading config file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path, ex);
         i_error = true;
      }
      finally {
         pCloseableUtil.close (fos, i_file) ;
         // A file that was read without error but held no entries is deleted. A missing or failed
         // file is left alone.
         if (size () < 1 && !i_error)
         {
            if (pStaticTraceImpl.isDebugEnabled ())
               pStaticTraceImpl.debug (TRACE_PREFIX, "Deleting empty config file (after opening): ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path);
            try {
               pFileUtil.delete (i_file, false, true);
            }
            catch (Throwable ex) {
               if (pStaticTraceImpl.isErrorEnabled ())
                  pStaticTraceImpl.error (TRACE_PREFIX, "Failed deleting file: ", i_path == null ? (i_path = i_file.getAbsolutePath()) : i_path, ex);
            }
         }
      }
      // LOADED is set even when the file is missing or unreadable. The load is not retried;
      // defaults from memory are used until clearCache() or stopPrivateSession() resets the flag.
      setInternalFlag (FLAG_INDEX_LOADED, true);
      setInternalFlag (FLAG_INDEX_LOADING, false);
   }
   
   @Override
   public Object put (Object p_key, Object p_value)
   {
      // Null keys and keys whose first character is '\0' are ignored, and null is returned. An
      // empty key is stored.
      if (p_key == null)
         return null;
      String i_key = p_key.toString ();
      if (i_key.length () > 0 && i_key.charAt (0) == 0)
         return null;
      return super.put (p_key, p_value);
   }
   
   @Override
   public String toLongString ()
   {
      StringBuilder i_result = new StringBuilder ();
      
      i_result.append ("persistent file: ");
      // Reports the flags without triggering a load.
      i_result.append (m_pfile.getAbsolutePath ());
      
      i_result.append ("\nloaded: ");
      i_result.append (getInternalFlag (FLAG_INDEX_LOADED));
      i_result.append ("\nloading: ");
      i_result.append (getInternalFlag (FLAG_INDEX_LOADING));
      i_result.append ("\nsave: ");
      i_result.append (getInternalFlag (FLAG_INDEX_SAVE));
      i_result.append ("\nreturn sorted keys: ");
      i_result.append (getInternalFlag (FLAG_INDEX_RETURN_SORTED_KEYS));
      i_result.append ("\nreadonly: ");
      i_result.append (getInternalFlag (FLAG_INDEX_READONLY));
      i_result.append ("\nrequires saving: ");
      i_result.append (getInternalFlag (FLAG_INDEX_REQUIRES_SAVING));
      
      i_result.append ("\ncontent:\n\n");
      pString.addPrefix (i_result, super.toLongString (), "\t");
      
      return i_result.toString ();
   }
   
   /* Static methods for dealing with the cache */
   
   public static pFilePersistentProperties open (String p_filename)
   {
      // No extension is added here. open("x") maps to conf/x, while open("x", owner) maps to
      // conf/x.cfg.
      return open (new File (pConfigUtil.getConfFolder (), p_filename));
   }

   public static pFilePersistentProperties open (Class<?> p_class)
   {
      return open (new File (pConfigUtil.getConfFolder (), p_class.getName () + ".cfg"));
   }

   public static pFilePersistentProperties open (Class<?> p_class, Object p_owner)
   {
      return open (new File (pConfigUtil.getConfFolder (), p_class.getName () + ".cfg"), p_owner, false);
   }

   public static pFilePersistentProperties open (String p_name, Object p_owner)
   {
      return open (new File (pConfigUtil.getConfFolder (), p_name + ".cfg"), p_owner, false);
   }

   /**
    * Opens the p_file persistence options (or null if p_file is null).
    * @param p_file File to open properties from.
    * @return Opened properties.
    */
   public static pFilePersistentProperties open (File p_file)
   {
      return open (p_file, null, false);
   }
   
   /**
    * Opens the p_file persistence options (or null if p_file is null).
    * @param p_file File to open properties from.
    * @param p_owner Who opens these properties.
    * @param p_readonly Are these properties open for reading only.
    * @return Opened properties.
    */
   public static pFilePersistentProperties open (File p_file, Object p_owner, boolean p_readonly)
   {
      if (p_file == null)
         return null;

      // The cache is keyed by File. java.io.File compares path names, so two different paths to
      // the same file give two separate instances.
      synchronized (m_cache)
      {
         pFilePersistentProperties i_result = (pFilePersistentProperties) m_cache.get (p_file);         
         if (i_result == null)
         {
            m_cache.put (p_file, i_result = new pFilePersistentProperties (p_file));
            m_cache.lock (p_file, p_owner);
            i_result.setInternalFlag (FLAG_INDEX_READONLY, p_readonly);
         }
         else
         {
            // clear the read only flag if a variable file was opened as read only
            if (i_result.getInternalFlag (FLAG_INDEX_READONLY))
               i_result.setInternalFlag (FLAG_INDEX_READONLY, p_readonly);
            m_cache.lock (p_file, p_owner);
         }
         
         return i_result;
      }
   }
   
   /**
    * Closes the p_options persistence options.
    * This doesn't necessarily save the options to a file.
    * @param p_options Properties to close.
    */
   public static void close (pFilePersistentProperties p_options)
   {
      if (p_options == null)
         return;
      // Only unlocks the entry. Saving happens when the cache drops it and removed() runs.
      m_cache.unlock (p_options.getPersistFile ());
   }

   /**
    * Closes the p_options persistence options.
    * This doesn't necessarily save the options to a file.
    * @param p_options Closing options.
    * @param p_owner Who closes this file.
    */
   public static void close (pFilePersistentProperties p_options, Object p_owner)
   {
      if (p_options == null)
         return;
      m_cache.unlock (p_options.getPersistFile (), p_owner);
   }

   /**
    * Starts private session = writes all properties to be able to get them back again, doesn't save properties afterwards.
    */
   public static void startPrivateSession ()
   {
      if (m_private_session)
         return;
      
      synchronized (m_cache)
      {
         // Pending changes are written before the session starts, so stopPrivateSession() reloads
         // this state.
         for (Object i_file : m_cache.values ()) {
            ((pFilePersistentProperties) i_file).save (); 
         }
      }
      
      // Set only after the loop, because save() is skipped once the flag is true.
      m_private_session = true;
   }
   
   /**
    * Stops private session = should clear all opened properties and loads the properties again.
    */
   public static void stopPrivateSession ()
   {
      if (m_private_session == false)
         return;

      synchronized (m_cache)
      {
         // still in the private session here, so clear() does not delete the files
         for (Object i_file : m_cache.values ()) 
         {
            synchronized (i_file)
            {
               ((pFilePersistentProperties) i_file).clear ();
               ((pFilePersistentProperties) i_file).setInternalFlag (FLAG_INDEX_LOADED, false);
               ((pFilePersistentProperties) i_file).loadOptions ();
            }
         }
      }

      // Reset only after reloading, for the reason given above.
      m_private_session = false;
   }
   
   /**
    * Saves properties to a file immediately.
    * @param p_props - Properties to be saved
    * @param p_file - where to persist it
    */
   public static void saveOptions (Properties p_props, File p_file)
   {
      saveOptions (p_props, p_file, null);
   }
   
   /**
    * Saves properties to a file immediately.
    * @param p_props - Properties to be saved
    * @param p_file - where to persist it
    * @param p_comments - comment lines written at the top, or null
    */
   public static void saveOptions (Properties p_props, File p_file, String p_comments)
   {
      FileOutputStream fos = null;

      // Errors are logged, never thrown. The parent folder is created first.
      try {
         pUnix.createFileFolder (p_file);
         fos = new FileOutputStream (p_file);
         pPropertiesUtil.store (p_props, fos, p_comments);
      }
      catch (Exception ex) {
         if (pStaticTraceImpl.isErrorEnabled ())
            pStaticTraceImpl.error (TRACE_PREFIX, "Failed saving properties into file: ", p_file.getAbsolutePath(), ex);
      }
      finally {
         pFlushableUtil.flush (fos, TRACE_PREFIX, p_file);
         pCloseableUtil.close (fos, TRACE_PREFIX, p_file);
      }
   }
   
   /**
    * Each index is one bit of an int. An index of 32 or more wraps, because Java masks the shift
    * count to five bits, and it would alias a lower flag.
    */
   protected void setInternalFlag (int p_index, boolean v)
   {
      if (v)
         m_data_flags |= 1 << p_index;
      else
         m_data_flags &= ~(1 << p_index);
   }
   
   protected boolean getInternalFlag (int p_index)
   {
      if ((m_data_flags & (1 << p_index)) != 0)
         return true;
      return false;
   }
   
   /**
    * Hands out 0, 1, 2, … in declaration order, so LOADED=0 and REQUIRES_SAVING=6. It is meant to
    * be called only from static initializers. The JVM serializes class initialization, so no
    * locking is needed.
    */
   protected static int reserveInternalFlagIndex ()
   {
      int i_index = m_flags_index;
      m_flags_index++;
      return i_index;
   }
}
