/* Stand-in for the platform's DateProp: a date field. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }
}
