package com.calvotro.sdk;

/**
 * A merchant currency, named by its ISO 4217 code, so name() can be handed to
 * java.util.Currency.getInstance.
 */
public enum Currency {
  USD, CAD, EUR, GBP, AUD, NZD, JPY, CHF, SEK, NOK, DKK, PLN, CZK, HUF, MXN, BRL, ARS, CLP, COP,
  PEN, INR, CNY, HKD, SGD, ZAR, ILS, AED, SAR, TRY, RUB, KRW, THB, MYR, PHP, IDR, ISK, RON, BGN
}
