/**
 * The owner that a ContactLoader is built for: the game.
 */
interface ContactOwner {
}
