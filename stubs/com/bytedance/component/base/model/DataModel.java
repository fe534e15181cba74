package com.bytedance.component.base.model;

/** Stand-in for Pangle's marker interface of data models (an ad service, not rebuilt here). */
public interface DataModel {
}
