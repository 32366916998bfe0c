/*
 * Pairs a numeric control code with a file name, and compares instances by both values.
 */
package dk.garlarex.mobilbillet.model;

/**
 * Mapping model between a control code and a file name.
 */
public class ControlCodeModel {

    private long controlCode;

    private String fileName;

    public ControlCodeModel(long controlCode, String fileName) {
        this.controlCode = controlCode;
        this.fileName = fileName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ControlCodeModel) {
            ControlCodeModel other = (ControlCodeModel) obj;

            // Both the code and the name must match, and the name is compared with String.equals,
            // which needs a non-null fileName on this instance.
            return (controlCode == other.controlCode) && fileName.equals(other.fileName);
        }

        return false;
    }

}
