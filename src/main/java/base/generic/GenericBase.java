/*
 * Abstract base that combines BaseCollection with CollectionInterface and adds no members of its
 * own.
 */
package base.generic;

import collection.BaseCollection;
import collection.CollectionInterface;

public abstract class GenericBase<T> extends BaseCollection<T> implements CollectionInterface<T> {
}
