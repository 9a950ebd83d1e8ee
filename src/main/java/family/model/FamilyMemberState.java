package family.model;

/**
 * The family member form's content: name and phone as typed, and the id of the member being
 * edited (0 for a new one).
 */
public class FamilyMemberState {

    private String name;
    private String phone;
    private int id;

    public FamilyMemberState() {
    }

    public FamilyMemberState(String name, String phone, int id) {
        this.name = name;
        this.phone = phone;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getId() {
        return id;
    }
}
