/*
 * Four passenger categories: Adult, Child, Senior and Group.
 */
package dk.garlarex.mobilbillet.model.enums;

public enum PassengerTypeModel {
    Adult,
    Child,
    Senior,
    Group
}
