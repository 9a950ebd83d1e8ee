/*
 * Builds a request that adds, edits or deletes one of a client's employees. Three static factories
 * fix the action and fill only the fields that action uses, and isCorrect checks that combination
 * before the request goes out. There are no setters, so an instance keeps the values its factory
 * gave it.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.internal;

import androidx.annotation.Keep;

/**
 * Adds, edits or deletes a family member (employee) of a client. Edit sends only the fields that
 * changed; the others are null.
 */
@Keep
public class ChangeEmployeeRequest {

    /**
     * Every request carries one of these three strings, because the constructor is private and
     * each factory passes one of them.
     */
    private static final String ACTION_ADD = "add";
    private static final String ACTION_EDIT = "edit";
    private static final String ACTION_DELETE = "delete";

    private String action;
    private int clientId;
    private int employeeId;
    private String name;
    private String phone;

    private ChangeEmployeeRequest(String action, int clientId, int employeeId, String name, String phone) {
        this.action = action;
        this.clientId = clientId;
        this.employeeId = employeeId;
        this.name = name;
        this.phone = phone;
    }

    /**
     * A new employee has no id yet, so employeeId is 0.
     */
    public static ChangeEmployeeRequest getForEmployeeCreate(int clientId, String name, String phone) {
        return new ChangeEmployeeRequest(ACTION_ADD, clientId, 0, name, phone);
    }

    /**
     * Delete needs only the ids; name and phone stay null.
     */
    public static ChangeEmployeeRequest getForEmployeeDelete(int clientId, int employeeId) {
        return new ChangeEmployeeRequest(ACTION_DELETE, clientId, employeeId, null, null);
    }

    public static ChangeEmployeeRequest getForEmployeeEdit(int clientId, int employeeId, String name, String phone) {
        return new ChangeEmployeeRequest(ACTION_EDIT, clientId, employeeId, name, phone);
    }

    public boolean isAddAction() {
        return ACTION_ADD.equals(action);
    }

    public boolean isEditAction() {
        return ACTION_EDIT.equals(action);
    }

    public boolean isDeleteAction() {
        return ACTION_DELETE.equals(action);
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Add needs a name and a phone, edit an employee and at least one changed field, delete an
     * employee.
     */
    public boolean isCorrect() {
        // A client id of 0 or below fails every action.
        if (clientId <= 0) {
            return false;
        }
        if (isAddAction()) {
            return !isEmpty(name) && !isEmpty(phone);
        }
        if (isEditAction()) {
            // An edit with name "" and phone null fails: nothing would change.
            return employeeId > 0 && (!isEmpty(name) || !isEmpty(phone));
        }
        // Only a delete reaches this line: employee id 1 passes, 0 fails.
        return employeeId > 0;
    }

    /**
     * An empty string counts the same as null.
     */
    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public String toString() {
        // Name and phone appear here in plain text.
        return "ChangeEmployeeRequest{action=" + action + ", clientId=" + clientId + ", employeeId=" + employeeId
                + ", name=" + name + ", phone=" + phone + "}";
    }
}
