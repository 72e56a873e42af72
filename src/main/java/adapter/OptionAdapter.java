package adapter;

public class OptionAdapter {
}
