package co.altaro.teddytheguardian_new.model;

/**
 * Values of User's gender column.
 */
public class Gender {
    public static final int FEMALE = 0, MALE = 1;
}
