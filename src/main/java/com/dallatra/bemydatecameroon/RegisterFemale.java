package com.dallatra.bemydatecameroon;

/**
 * GenderActivity's second entry to registration (genderx "female"); Register reads the extra.
 */
public class RegisterFemale extends Register {
}
