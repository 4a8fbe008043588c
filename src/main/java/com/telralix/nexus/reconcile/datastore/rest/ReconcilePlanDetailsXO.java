/*
 * A plain transfer object for one detail entry of a reconcile plan. Every field is public, mutable
 * and null until set.
 */
package com.telralix.nexus.reconcile.datastore.rest;

/**
 * XO for reconcile plan details
 *
 */
public class ReconcilePlanDetailsXO
{

  public Integer id;

  public Integer planId;

  public String blobId;

  public String repository;

  public String datePathRef;

  public String path;

  public String action;

  public String state;

  public String reason;

  public String assetName;

}
