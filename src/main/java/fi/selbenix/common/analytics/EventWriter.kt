/*
 * Contract for a consumer that receives each finished Event through write.
 */
package fi.selbenix.common.analytics

public interface EventWriter {
    public fun write(event: Event)
}
