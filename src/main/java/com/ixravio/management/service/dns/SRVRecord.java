package com.ixravio.management.service.dns;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class represents a _service._tcp DNS SRV record.  For instances of SVR records, if you treat the name value as
 * an IP address or hostname and simply lookup this IP address or hostname, you should get a valid end-point.
 */
public class SRVRecord implements Comparable<SRVRecord> {

    /** A hostname or IP address that, do an A-record lookup against, you will get back a valid IPv4 or IPv6 address */
    private final String name;
    /** The TCP port where this service can be reached at this endpoint */
    private final int port;
    /** This record's priority */
    private final int priority;
    /** The weight of this record */
    private final int weight;

    /**
     * Create a new SRV Record.
     *
     * @param name an IP address or a hostname that, done an A-record lookup on, should return a valid IPv4 or IPv6 address.
     * @param port an IP port - TCP port.
     * @param priority The priority of this record; lowest numbers sort first.
     * @param weight This weight value is used to do a weighted pseudo-randomization.
     */
    public SRVRecord(String name, int port, int priority, int weight) {
        this.name = name;
        this.port = port;
        this.priority = priority;
        this.weight = weight;
    }

    /**
     * Get the name associated with this service
     *
     * @return the name associated with this service
     */
    public String getName() {
        return name;
    }

    /**
     * Get the IP port associated with this service
     *
     * @return the IP port associated with this service
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the priority associated with this record.
     *
     * @return the priority associated with this record.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Get the weight value associated with this record.
     *
     * @return the weight value associated with this record.
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Compare this srv record to the specified srv record by priority, then by name ignoring case.
     *
     * @param other the srv record to test against this record.
     * @return -1 if priority is less than other's priority, 1 if greater, or name.compareToIgnoreCase(other.name) if the priorities are the same
     */
    @Override
    public int compareTo(SRVRecord other) {
        if (priority < other.priority) {
            return -1;
        } else if (priority > other.priority) {
            return 1;
        } else {
            // Port and weight are ignored, so two records can compare as 0 while differing.
            return name.compareToIgnoreCase(other.name);
        }
    }

    /**
     * This is used to apply weighted-randomization to the specified srv record list.
     * The srv records are randomized according to priority and weight.
     *
     * @param records the srv records to randomize and re-order.
     */
    public static void randomize(SRVRecord[] records) {
        SecureRandom numberGen = new SecureRandom();

        // Sorting by priority puts each priority group in one contiguous run; the name order gives
        // a fixed starting order before shuffling.
        Arrays.sort(records);

        int index = 0;
        while (index < records.length) {
            int high = index;

            // high ends one past the last record sharing this priority.
            for (; high < records.length && records[high].getPriority() == records[index].getPriority(); ++high);

            if (high - index == 1) {
                ++index;
                continue;
            }

            // create the total weight for a given priority
            int totalWeight = 0;
            for (int i = index; i < high; ++i) {
                totalWeight += records[i].getWeight();
            }

            // A working copy; records from index up to high are overwritten in pick order as they
            // are drawn from it.
            LinkedList<SRVRecord> group = new LinkedList<SRVRecord>(Arrays.asList(records).subList(index, high));
            while (!group.isEmpty()) {
                SRVRecord record = null;
                
                // With no positive weight left, pick uniformly among the remaining records.
                if (totalWeight <= 0) {
                    int position = numberGen.nextInt(group.size());
                    record = group.remove(position);
                } else {
                    // Draw from 0 up to totalWeight and walk the list, subtracting each taken
                    // weight until the draw goes negative. With weights 10 and 30, draws 0 to 9
                    // pick the first and 10 to 39 the second, i.e. 10/40 against 30/40.
                    int weightTest = numberGen.nextInt(totalWeight);

                    Iterator<SRVRecord> it = group.iterator();
                    for (; it.hasNext() && weightTest >= 0; weightTest -= record.getWeight()) {
                        record = it.next();
                    }
                    it.remove();
                }

                records[index] = record;

                if (record != null) {
                    // Shrinking the total keeps later draws within the remaining weights;
                    // zero-weight records are picked only after every positive-weight one, and
                    // then uniformly.
                    totalWeight -= record.getWeight();
                }

                ++index;
            }
        }
    }
}
