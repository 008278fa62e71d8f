package com.syrovia.common;

import java.util.ArrayList;

/**
 * A list of objects, such as the children of a tag.
 */
public class ObjectList<T> extends ArrayList<T> {
}
