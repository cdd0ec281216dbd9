package com.pririvia.models;

/**
 * One day that the server took from an upload; only the list's size is read.
 */
public class SyncDataModel {
}
