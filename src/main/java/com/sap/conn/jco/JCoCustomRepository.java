package com.sap.conn.jco;

/**
 * A repository whose metadata is added in code.
 */
public interface JCoCustomRepository extends JCoRepository {

  void addFunctionTemplateToCache(JCoFunctionTemplate template);

  /** Which record layouts a repository asks its destination for. */
  enum QueryMode {
    ALL_AVAILABLE_LAYOUTS,
    NON_UNICODE_LAYOUT_ONLY
  }
}
