package it.valrador.pizzaboyscpro.retroachievements;

/**
 * The answer to a RetroAchievements login request; field names follow its JSON keys.
 */
public class RALogin {
    public boolean Success;
    public String User;
    public String Token;
    public String Error;
}
