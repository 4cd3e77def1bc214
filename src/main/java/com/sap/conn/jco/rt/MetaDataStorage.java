package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.util.DefaultSharedStorage;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.SharedStorage;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Will manage the storing of meta data.
 * 
 */
public final class MetaDataStorage {

  /**
   * Storage names are PREFIX + name + "/" + FUNCTIONS or STRUCTURES. For example, name "R1" gives
   * "/com/sap/conn/jco/repository/R1/functions".
   */
  protected static final String PREFIX = "/com/sap/conn/jco/repository/";
  protected static final String FUNCTIONS = "functions";
  protected static final String STRUCTURES = "structures";

  /** the name of this meta data storage */
  protected String storageName;

  /** the repository this storage is connected with */
  protected JCoRepository repository = null;

  private SharedStorage<String, AbapFunctionTemplate> functions;
  private SharedStorage<String, DefaultRecordMetaData> structures;

  /**
   * The mutex is static, so every MetaDataStorage instance serializes on this one lock, not only
   * on its own storages.
   */
  private static Object mutex = new Object();

  private static final boolean DEBUG = false;

  /**
   * Implementation of a general meta data storage.
   * @param repository the repository
   */
  public MetaDataStorage(JCoRepository repository, String name, boolean localChache) {
    storageName = name;
    this.repository = repository;
    String functionStorageName = PREFIX + name + "/" + FUNCTIONS;
    String structureStorageName = PREFIX + name + "/" + STRUCTURES;

    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    // With localChache set, the storages are plain DefaultSharedStorage objects owned here.
    // Otherwise the runtime creates them, and destroy() hands them back to it.
    synchronized (mutex) {
      if (localChache) {
        functions = new DefaultSharedStorage<String, AbapFunctionTemplate>(functionStorageName);
        structures = new DefaultSharedStorage<String, DefaultRecordMetaData>(structureStorageName);
      } else {
        functions = rt.<AbapFunctionTemplate>createSharedStorage(functionStorageName);
        structures = rt.<DefaultRecordMetaData>createSharedStorage(structureStorageName);
      }
    }
  }

  // private method for updating the meta cache
  // when a record is changing, i.e. replace all meta data references
  private void updateParents(AbstractMetaData removed, Serializable meta) {
    String name;
    AbapFunctionTemplate template;
    DefaultRecordMetaData rMd;
    Iterator<String> it;

    // Every cached function and record is visited. Any reference identical to removed is replaced
    // by meta, and each changed entry is stored again. The callers in this class hold the mutex
    // while this runs.
    it = getCachedFunctionNames().iterator();
    while (it.hasNext()) {
      name = it.next();
      // A mutable value is fetched because the parameter lists are changed in place below.
      template = functions.getMutableValue(name);

      boolean updated = false;
      updated = updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta);
      updated = updateParents((AbstractMetaData)template.getImportParameterList(), removed, meta) || updated;
      updated = updateParents((AbstractMetaData)template.getExportParameterList(), removed, meta) || updated;
      updated = updateParents((AbstractMetaData)template.getChangingParameterList(), removed, meta) || updated;
      updated = updateParents((AbstractMetaData)template.getTableParameterList(), removed, meta) || updated;

      if (updated) {
        saveFunctionTemplate(template);
      }
    }

    it = getCachedRecordNames().iterator();
    while (it.hasNext()) {
      name = it.next();
      rMd = structures.getMutableValue(name);

      if (updateParents(rMd, removed, meta)) {
        saveRecordMetaData(rMd);
      }

    }
  }

  // update one parent to use the new record meta data
  private boolean updateParents(AbstractMetaData parent, AbstractMetaData removed, Serializable meta) {
    boolean updated = false;
    // Matching is by identity (==), not by compare(), so only the exact replaced instance is
    // redirected. Parents without object data (numOdata 0) are skipped.
    if (parent != null && parent.numOdata > 0) {
      for (int i = 0; i < parent.numFields; i++) {
        // update the parent!
        if (parent.tabMeta[i] == removed) {
          parent.tabMeta[i] = meta;
          // A String replacement is only a record name, as passed by removeRecordMetaData. The
          // parent is then marked unresolved so the next load resolves the name again.
          if (meta instanceof String) {
            parent.allTypesResolved = false;
          }
          updated = true;
        }
      }
    }
    return updated;
  }

  private void storeNestedMetaData(AbstractMetaData meta) {
    if (meta == null) {
      return;
    }

    int type;
    DefaultRecordMetaData md, saved;
    // Only table (99) and structure (17) fields that already hold a DefaultRecordMetaData are
    // stored; String names are left alone. An instance that is already the stored one is not saved
    // again, which also stops the recursion through saveRecordMetaData.
    for (int i = 0; i < meta.getFieldCount(); i++) {
      // store the nested meta data of tables (99) and structures (17)
      if (((type = meta.getType(i)) == JCoMetaData.TYPE_TABLE || type == JCoMetaData.TYPE_STRUCTURE) &&
        meta.tabMeta[i] instanceof DefaultRecordMetaData) {
        md = (DefaultRecordMetaData)meta.tabMeta[i];
        saved = structures.get(md.recName);
        if (md != saved) {
          saveRecordMetaData(md);
        }
      }
    }

  }

  /**
   * True for the same instance, or for the same field count and matching type, both lengths, name
   * and decimals per field. length[1] is checked against the unicode byte length and length[0]
   * against the plain byte length. Nested metadata must be the identical instance.
   */
  private boolean compare(DefaultRecordMetaData meta1, DefaultRecordMetaData meta2) {

    if (meta1 != meta2) {
      if (meta1 == null || meta2 == null) {
        return false;
      }
      if (meta1.numFields != meta2.numFields) {
        return false;
      }
      for (int i = 0; i < meta1.numFields; i++) {
        if (meta1.type[i] != meta2.getType(i)) {
          return false;
        }
        if (meta1.length[1][i] != meta2.getUnicodeByteLength(i)) {
          return false;
        }
        if (meta1.length[0][i] != meta2.getByteLength(i)) {
          return false;
        }
        if (!meta1.name[i].equals(meta2.getName(i))) {
          return false;
        }
        if (meta1.decimals[i] != meta2.getDecimals(i)) {
          return false;
        }
        if (meta1.tabMeta[i] != meta2.tabMeta[i]) {
          return false;
        }

      }
    }
    return true;
  }

  @SuppressWarnings("fallthrough")
  private <MD extends AbstractMetaData> MD resolveMetaData(MD meta) throws JCoException {

    // Replaces each record name in a structure or table field with its record metadata, and
    // resolves nested records that are not yet resolved. Returns null if the repository cannot
    // supply a record.
    if (meta == null) {
      return null;
    }
    Serializable md;
    for (int i = 0; i < meta.getFieldCount(); i++) {
      // resolve complex data types
      switch (meta.getType(i)) {

        // structure meta data is demanded to be loaded (also for table)
        case JCoMetaData.TYPE_STRUCTURE:
        case JCoMetaData.TYPE_TABLE:

          Serializable tabMeta = meta.tabMeta[i];
          if (tabMeta instanceof String) {
            // Storage is tried first. If the name is missing, the repository is asked and storage
            // is read again, so the field refers to the instance held in storage.
            md = loadRecordMetaData((String)tabMeta);
            if (md == null) {
              // we try to get the structure meta data from the
              // repository
              md = repository.getRecordMetaData((String)tabMeta);
              if (md == null) {
                return null;
              }

              md = loadRecordMetaData((String)tabMeta);
            }
            meta.tabMeta[i] = md;

          } else if (tabMeta instanceof DefaultRecordMetaData &&
            !((DefaultRecordMetaData)meta.tabMeta[i]).allTypesResolved) {
            // The nested record is resolved in place; null means one of its records is missing.
            if (resolveMetaData((DefaultRecordMetaData)tabMeta) == null) {
              return null;
            }
          }
          break;
      }
    }
    return meta;
  }

  /**
   * Get a function template, when just the name of the function template is known. This will resolve the
   * meta data (loading the record meta data from storage). If the function is not stored, a null value
   * will be returned; if the meta data cannot be resolved, an exception is thrown.
   * @param name the function name
   * @return the required function template
   */
  AbapFunctionTemplate loadFunctionTemplate(String name) throws JCoException {

    AbapFunctionTemplate template = null;

    // Fast path: a template whose four parameter lists are all resolved (or absent) is returned as
    // read.
    template = functions.get(name);
    if (template != null) {
      boolean resolved = false;
      AbstractMetaData imports = (AbstractMetaData)template.getImportParameterList();
      AbstractMetaData changings = (AbstractMetaData)template.getChangingParameterList();
      AbstractMetaData exports = (AbstractMetaData)template.getExportParameterList();
      AbstractMetaData tables = (AbstractMetaData)template.getTableParameterList();

      resolved = imports == null || imports.allTypesResolved;
      resolved = resolved && (changings == null || changings.allTypesResolved);
      resolved = resolved && (exports == null || exports.allTypesResolved);
      resolved = resolved && (tables == null || tables.allTypesResolved);

      if (!resolved) {

        // now we want to change the template
        template = functions.getMutableValue(name);

        // always get a new reference
        imports = (AbstractMetaData)template.getImportParameterList();
        changings = (AbstractMetaData)template.getChangingParameterList();
        exports = (AbstractMetaData)template.getExportParameterList();
        tables = (AbstractMetaData)template.getTableParameterList();

        try {
          if (imports != null && !imports.allTypesResolved) {
            imports = resolveMetaData(imports);
            if (imports == null) {
              throw new JCoRuntimeException(101, "JCO_ERROR_PROGRAM",
                "Not able to resolve the metadata description for the function " + name);
            }
            imports.allTypesResolved = true;
          }

          if (changings != null && !changings.allTypesResolved) {
            changings = resolveMetaData(changings);
            if (changings == null) {
              throw new JCoException(101, "JCO_ERROR_PROGRAM",
                "Not able to resolve the metadata description for the function " + name);
            }
            changings.allTypesResolved = true;
          }

          if (exports != null && !exports.allTypesResolved) {
            exports = resolveMetaData(exports);
            if (exports == null) {
              throw new JCoException(101, "JCO_ERROR_PROGRAM",
                "Not able to resolve the metadata description for the function " + name);
            }
            exports.allTypesResolved = true;
          }

          if (tables != null && !tables.allTypesResolved) {
            tables = resolveMetaData(tables);
            if (tables == null) {
              throw new JCoException(101, "JCO_ERROR_PROGRAM",
                "Not able to resolve the metadata description for the function " + name);
            }
            tables.allTypesResolved = true;
          }

        } catch (JCoException je) {
          // Every failure is traced as critical and then rethrown. A checked throwable other than
          // JCoException is wrapped in an Error.
          Trace.fireTraceCritical(je.getMessage(), true);
          throw je;
        } catch (Throwable t) {
          Trace.fireTraceCritical(t.getMessage(), true);
          if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
          } else if (t instanceof Error) {
            throw (Error)t;
          } else {
            throw new Error(t);
          }
        }

        // The resolved template is stored again, so later loads take the fast path.
        saveFunctionTemplate(template);
      }
    }

    return template;
  }

  /**
   * Save the complete function template for this function. There is NO check to ensure that a function is not
   * changed !
   * @param template
   */
  AbapFunctionTemplate saveFunctionTemplate(AbapFunctionTemplate template) {

    AbapFunctionTemplate removed = null;

    if (template == null) {
      return null;
    }

    if (template.getName() == null) {
      throw new IllegalArgumentException("Function name in the template is null.");
    }

    // Nested records are stored before the template, so the template's fields point at instances
    // that are in storage.
    synchronized (mutex) {
      // make sure we have saved all record meta data that
      // is in the parameters
      storeNestedMetaData((DefaultListMetaData)template.getImportParameterList());
      storeNestedMetaData((DefaultListMetaData)template.getChangingParameterList());
      storeNestedMetaData((DefaultListMetaData)template.getExportParameterList());
      storeNestedMetaData((DefaultListMetaData)template.getTableParameterList());

      // Returns the template previously stored under this name, or null.
      removed = functions.store(template.getName(), template);

    }
    return removed;
  }

  AbapFunctionTemplate removeFunctionTemplate(String name) {

    if (name == null) {
      return null;
    }

    AbapFunctionTemplate removed = null;

    // synchronized only the remove
    synchronized (mutex) {
      removed = functions.remove(name);
    }

    return removed;
  }

  DefaultRecordMetaData loadRecordMetaData(String name) throws JCoException {
    DefaultRecordMetaData meta = null;
    meta = structures.get(name);
    // An unresolved record is resolved on a mutable value, marked resolved, saved, and then read
    // back from storage.
    if (meta != null && !meta.allTypesResolved) {

      // now we want to change the meta data
      meta = structures.getMutableValue(name);

      meta = resolveMetaData(meta);
      if (meta == null) {
        throw new JCoRuntimeException(101, "JCO_ERROR_PROGRAM",
          "not able to resolve the metadata description for " + name);
      }

      // resolved
      meta.allTypesResolved = true;

      saveRecordMetaData(meta);
      meta = structures.get(name);
      return meta;
    }

    return meta;
  }

  DefaultRecordMetaData saveRecordMetaData(DefaultRecordMetaData meta) {
    DefaultRecordMetaData removed = null;

    if (meta == null) {
      return null;
    }

    if (meta.recName == null) {
      throw new IllegalArgumentException("Record name is null.");
    }

    // make sure we have saved all record meta data that
    // is in the structure !!! (recursive!)

    synchronized (mutex) {

      // A new instance is stored only if none exists or compare() finds a difference. Only then
      // are the parents of a replaced entry redirected to meta.
      removed = structures.get(meta.getName());
      // check the removed and the new one
      // only if they differ -> save this new one
      if (removed == null || !compare(removed, meta)) {
        removed = structures.store(meta.getName(), meta);
        storeNestedMetaData(meta);
        // do we need to update the parents?
        if (removed != null) {
          updateParents(removed, meta);
        }
      }
    }

    return removed;
  }

  DefaultRecordMetaData removeRecordMetaData(String name) {

    if (name == null) {
      return null;
    }

    DefaultRecordMetaData removed = null;

    // synchronize the whole method
    synchronized (mutex) {

      // Parents that referenced the removed record get its name instead, which marks them
      // unresolved for later loads.
      removed = structures.remove(name);

      if (removed != null) {
        updateParents(removed, removed.recName);
      }
    }

    return removed;
  }

  void clear() {
    // clear all storages
    synchronized (mutex) {
      functions.clear();
      structures.clear();
    }
  }

  /**
   * Removes both storages from the runtime. The storages are not usable by this object afterwards.
   */
  void destroy() {
    JCoRuntime rt = JCoRuntimeFactory.getRuntime();
    synchronized (mutex) {
      rt.removeSharedStorage(functions);
      rt.removeSharedStorage(structures);
    }
  }

  Collection<String> getCachedFunctionNames() {
    Collection<String> names = null;
    synchronized (mutex) {
      names = functions.getAllKeys();
    }
    return names;
  }

  Collection<String> getCachedRecordNames() {
    Collection<String> names = null;
    synchronized (mutex) {
      names = structures.getAllKeys();
    }
    return names;
  }

  /**
   * @param name
   * @return
   */
  boolean containsFunction(String name) {
    synchronized (mutex) {
      return null != functions.get(name);
    }
  }

  /**
   * @param name
   * @return
   */
  boolean containsRecord(String name) {
    synchronized (mutex) {
      return null != structures.get(name);
    }
  }

  int getFunctionMetaDataCount() {
    synchronized (mutex) {
      return functions.size();
    }
  }

  int getRecordMetaDataCount() {
    synchronized (mutex) {
      return structures.size();
    }
  }

  @Override
  public String toString() {
    FastStringBuffer buffer = new FastStringBuffer();

    buffer.append("cached functions [");
    buffer.append(getCachedFunctionNames().size());
    buffer.append("] :");
    Iterator<String> it = getCachedFunctionNames().iterator();
    while (it.hasNext()) {
      buffer.append(it.next());

      if (it.hasNext()) {
        buffer.append(", ");
      }
    }

    buffer.append("\n");

    buffer.append("cached structures [");
    buffer.append(getCachedRecordNames().size());
    buffer.append("] :");
    Iterator<String> it1 = getCachedRecordNames().iterator();
    while (it1.hasNext()) {
      buffer.append(it1.next());

      if (it1.hasNext()) {
        buffer.append(", ");
      }
    }

    return buffer.toString();
  }

}
